/*
 * Finds, for each email thread produced by a case's clustering runs, the messages whose
 * attachments are not carried by any endpoint message, marks those messages as attachment-inferred
 * endpoints, and then rebuilds a set of threading tags for each run. startTriggered evaluates the
 * run name and scope parameters, resolves the scope search, and hands all further work to a
 * background thread. That thread first totals the clusters in every matching run, which gives
 * progress a denominator. It then analyses each run's clusters in parallel and, unless a stop was
 * requested, removes the run's old tags and applies the new item and family tags in a fixed order.
 * The progress methods read the shared counters and stage label that this thread updates.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import nuix.BulkAnnotater;
import nuix.Cluster;
import nuix.ClusterItem;
import nuix.ClusterRun;
import nuix.Item;
import nuix.ItemUtility;

/**
 * Relies on inherited state that is used here but not declared: executionContext, iu, the
 * parameter fields clusterRunName, scope and ignoreImmaterialFamilyItems, stopRequested,
 * executionState, exception and startTriggerThread.
 */
public class DetectThreadingAttachmentImpliedOperationImplementation extends DetectThreadingAttachmentImpliedOperation
{
	/**
	 * The logger is obtained for the parent operation class, so this subclass writes its entries
	 * under that name.
	 */
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(DetectThreadingAttachmentImpliedOperation.class);
	/**
	 * Incremented once for every cluster the parallel stream visits in every matching run,
	 * including clusters that are skipped; it is the numerator of getPercentageComplete.
	 */
	private transient long processedClustersCount = 0;
	/**
	 * Sum of the cluster counts of all matching runs, added up before any cluster is processed so
	 * progress has a fixed denominator.
	 */
	private transient long totalClustersCount = 0;
	/**
	 * Null means no scope restriction; otherwise it filters cluster members and is intersected
	 * with every set of items to be tagged.
	 */
	private transient Set<Item>scopeItems;
	/**
	 * Stays empty during cluster analysis and holds a localized stage label during tagging, which
	 * changes the text that getPrintablePercentageComplete returns.
	 */
	private transient String stageName = "";
	
	/**
	 * Returns the item's MD5, falling back to the stored property, or null when neither is
	 * available; callers treat both null and empty as "no hash".
	 */
	private String getHash(Item item)
	{
		String md5 = item.getDigests().getMd5();
		if( md5 == null || md5.length() == 0 )
		{
			// Fall back to the "Original MD5 Digest" property when the item has no MD5 digest
			Object originalMd5Digest = item.getProperties().get("Original MD5 Digest");
			if( originalMd5Digest != null )
			{
				md5 = originalMd5Digest.toString();
			}
		}
		return md5;
	}

	@Override
	public void startTriggered() throws Exception
	{
		stageName = "";
		LOGGER.info("Starting execution");
		executionContext.closeAllTabs();
		// Parameter expressions are resolved in place once per start, so the background thread
		// only ever sees the evaluated run name and scope.
		this.clusterRunName = executionContext.evalParameters(this.clusterRunName, this);
		this.scope = executionContext.evalParameters(this.scope, this);
		addExecutionLog(iu.getFormattedString("DetectThreadingAttachmentImpliedOperation.Log.ScopeQuery",scope));
		// An empty scope query leaves scopeItems null, which every later check reads as "all
		// items".
		if( scope.length() > 0 ){
			this.scopeItems = executionContext.nuixCase.searchUnsorted(scope);
			LOGGER.info("Scope items: "+scopeItems.size());
			addExecutionLog(iu.getNumeralString("DetectThreadingAttachmentImpliedOperation.Log.ScopeCount",scopeItems.size()));
		}else{
			this.scopeItems = null;
		}
		addExecutionLog(iu.getFormattedString("DetectThreadingAttachmentImpliedOperation.Log.IgnoreImmaterial",ignoreImmaterialFamilyItems));
		// All case access and tagging happen on this thread, so startTriggered returns while the
		// work is still running.
		startTriggerThread = new Thread(() -> {
					
					try {
						List<ClusterRun> clusterRuns = executionContext.nuixCase.getClusterRuns();
						int clusterRunsInScope = 0;
						for( ClusterRun clusterRun : clusterRuns )
						{
							LOGGER.info("Got clusterRun "+clusterRun.getName());
							// An empty run name matches every run; otherwise names are compared
							// after trimming and without regard to case, so " Run1" matches
							// "run1".
							if( this.clusterRunName.length() == 0 || this.clusterRunName.trim().equalsIgnoreCase(clusterRun.getName().trim()) )
							{
								List<Cluster> clusters = clusterRun.getClusters();
								totalClustersCount += clusters.size();
								LOGGER.info("Cluster run is in scope");
								clusterRunsInScope++;
							}
							else
							{
								LOGGER.info("Cluster run is NOT in scope");
							}
						}
						
						// These are only warnings: processing continues, and the second loop then
						// finds no run to work on.
						if( clusterRunsInScope == 0 )
						{
							if( clusterRuns.size() == 0 )
							{
								addWarning(iu.getString("DetectThreadingAttachmentImpliedOperation.Warning.NoClusterRunsDetectedInCase"));
							}
							else
							{
								addWarning(iu.getString("DetectThreadingAttachmentImpliedOperation.Warning.NoClusterRunsWithRequiredNameDetected"));
							}
						}
		
		
						// This applies the same name test as above, inverted, so exactly the runs
						// counted earlier are processed.
						for( ClusterRun clusterRun : clusterRuns )
						{
							if( this.clusterRunName.length() != 0 && !this.clusterRunName.trim().equalsIgnoreCase(clusterRun.getName().trim()) )
							{
								continue;
							}
							
							LOGGER.info("Processing clusterRun "+clusterRun.getName());
							List<Cluster> clusters = clusterRun.getClusters();
							// Shared by all parallel cluster tasks of this run, so it needs a
							// concurrent set; the per-cluster sets below are confined to one task
							// and can be plain HashSets.
							final Set<Item> endpointAttachmentsInferred = ConcurrentHashMap.newKeySet();
							clusters.parallelStream().forEach((cluster) -> {
								// Setting the state from many tasks at once is harmless because
								// each task writes the same value.
								if( stopRequested )
								{
									// Each remaining task sees the flag and returns early, but the
									// stream itself still visits every cluster; the tagging
									// below is then skipped for this run.
									executionState = ExecutionState.STOPPED;
									return;
								}
								
								// Key into each item's endpoint-status map; for example run "R1"
								// and cluster 7 give "R1-7".
								String threadName = clusterRun.getName()+"-"+cluster.getId();
				
								// Only clusters with a positive id are analysed; any other cluster
								// is still counted as processed.
								if( cluster.getId() > 0 )
								{
									
									if( LOGGER.isDebugEnabled() )
									{
										LOGGER.debug("   Detected thread "+threadName);
									}
									
									// Track attachments we have no hashes of, so we can pick endpoint items for them
									Set<ThreadItem> threadItemsWithAttachmentsWithNoHashes = new HashSet<ThreadItem>();
									Set<Item> itemsWithAttachmentsWithNoHashes = new HashSet<Item>();
									EmailThread thread = new EmailThread();
				
									
									// For each item that is a part of this thread...
									List<ClusterItem> clusterItems = cluster.getItems();
									for( ClusterItem clusterItem : clusterItems )
									{
										
										// Out-of-scope members are left out of the thread
										// entirely, so their attachments and statuses play no part
										// in the analysis.
										if( this.scopeItems != null && !this.scopeItems.contains(clusterItem.getItem()) ){
											continue;
										}
										
										if( LOGGER.isDebugEnabled() )
										{
											LOGGER.debug("       Got clusterItem "+clusterItem.getItem().getGuid()+" ("+clusterItem.getItem().getName()+")");
										}
										// Track the status of this item in the thread
										Map<String,String> itemEndpointStatuses = clusterItem.getItem().getClusterEndpointStatus();
										// A missing or null status becomes the empty string, which
										// never starts with "endpoint", so such an item is never
										// treated as a clustering endpoint.
										String itemEndpointStatus = "";
										if( itemEndpointStatuses.containsKey(threadName) )
										{
											itemEndpointStatus = itemEndpointStatuses.get(threadName);
											if( itemEndpointStatus == null )
											{
												itemEndpointStatus = "";
											}
										}
										else
										{
											LOGGER.warn("Item "+clusterItem.getItem().getGuid()+"does not have status in thread");
										}
										if( LOGGER.isDebugEnabled() )
										{
											LOGGER.debug("           Status "+itemEndpointStatus);
										}
										
										ThreadItem threadItem = new ThreadItem(clusterItem.getItem(),itemEndpointStatus);
										
										thread.getThreadItems().add(threadItem);
										
										// If this item has children, track them as representing attachments of the thread item
										List<Item> children = clusterItem.getItem().getDescendants();
										// getDescendants returns all descendants, not only direct
										// children, so nested attachments also count as
										// attachments of the thread item.
										for( Item child : children )
										{
											if( LOGGER.isDebugEnabled() )
											{
												LOGGER.debug("           Got attachment "+child.getDigests().getMd5() +" ("+child.getName()+"), audited:"+child.isAudited()+", kind:"+child.getKind().getName());
				                            }
											// Track attachment record
											threadItem.getAttachments().add(child);
										}
										
									}
									
									// For each item in this thread, make a record of attachment hashes we expect to see
									Set<ThreadItem> threadItems = thread.getThreadItems();
									// Holds every attachment hash in the thread that no endpoint
									// has yet been shown to carry; the steps below remove hashes
									// until only uncarried ones remain.
									Set<String> threadUnaccountedAttachmentsHashes = new HashSet<String>();
									for( ThreadItem threadItem : threadItems )
									{
										for( Item attachment : threadItem.getAttachments() )
										{
											String attachmentMd5= getHash(attachment);
											
											if( LOGGER.isDebugEnabled() )
											{
												LOGGER.debug("   Detected attachment "+attachmentMd5);
											}
											
											// When immaterial items are ignored, non-audited
											// attachments are dropped before any hashing checks,
											// so they can never make their parent an inferred
											// endpoint.
											if( !attachment.isAudited() && ignoreImmaterialFamilyItems ){
												continue;
											} 
				
											// An audited attachment without a hash cannot be
											// matched against other messages, so its parent is
											// marked as an inferred endpoint straight away.
											if( attachmentMd5 == null || attachmentMd5.length() <= 0 )
											{
												if( attachment.isAudited() )
												{
													LOGGER.warn("      Attachment "+attachment.getGuid()+" ("+attachment.getName() +") does not have MD5 hash, skipping");
													threadItemsWithAttachmentsWithNoHashes.add(threadItem);
													itemsWithAttachmentsWithNoHashes.add(threadItem.getItem());
					
													endpointAttachmentsInferred.add(threadItem.getItem());
												}
												continue;
											}
											
											// Excluded attachments are only logged here; they
											// still go on to be tracked and mapped below.
											if( attachment.isExcluded() ){
												if( LOGGER.isDebugEnabled() )
												{
													LOGGER.debug("      Skipping"+attachment.getGuid()+" ("+attachment.getName() +") is excluded, skipping");
												}												
											}

											if( !attachment.isAudited() && ignoreImmaterialFamilyItems )
											{
												if( LOGGER.isDebugEnabled() )
												{
													LOGGER.debug("      Skipping "+attachment.getDigests().getMd5() + " ("+attachment.getName()+"), audited:"+attachment.isAudited()+", kind:"+attachment.getKind().getName());
				                            	}
											}
											else
											{
												if( LOGGER.isDebugEnabled() )
												{
													LOGGER.debug("      Tracking "+attachment.getDigests().getMd5() + " ("+attachment.getName()+"), audited:"+attachment.isAudited()+", kind:"+attachment.getKind().getName());
				                            	}
												
												threadUnaccountedAttachmentsHashes.add(attachmentMd5);
											}
				
											// But also make an entry as to what item or items we have expected to contain this attachment
											thread.addAttachment(attachmentMd5, threadItem);
										}
									}
				
				
									Set<Item> endpointItems = new HashSet<Item>();
									
									
									// Handle items that are actually considered endpoints out of the clustering process
									// by determining which attachments they contain and removing those attachment hashes
									// from our unaccounted attachment hashes
									for( ThreadItem threadItem : threadItems )
									{
										// startsWith accepts any status that begins with
										// "endpoint", so the "endpoint-attach" form that is
										// queried later also counts here.
										if( threadItem.getStatus().startsWith("endpoint") )
										{
											endpointItems.add(threadItem.getItem());
				
											// If this item is an endpoint, we find its attachments, presumably these
											// have been accounted for and have been given a representative item
											for( Item attachment : threadItem.getAttachments() )
											{
												String attachmentMd5= getHash(attachment);
												if( attachmentMd5 == null || attachmentMd5.length() <= 0 )
												{
													continue;
												}
												
												if( LOGGER.isDebugEnabled() )
												{
													LOGGER.debug("   Attachment "+attachmentMd5+" contained by item "+threadItem.getItem().getGuid());
												}
												
												// Remove this attachment hash from unaccounted entries since we know we have an endpoint
												// for it
												threadUnaccountedAttachmentsHashes.remove(attachmentMd5);
											}
										}
									}
				
									// If we encountered items with attachments we had no hashes for, we will also
									// remove those attachment hashes from the unaccounted entries since we know
									// we have endpoints for them (they are themself one)
									for( ThreadItem threadItem : threadItemsWithAttachmentsWithNoHashes )
									{
										for( Item attachment : threadItem.getAttachments() )
										{
											String attachmentMd5= getHash(attachment);
											if( attachmentMd5 == null || attachmentMd5.length() <= 0 )
											{
												continue;
											}
											
											if( LOGGER.isDebugEnabled() )
											{
												LOGGER.debug("   Attachment "+attachmentMd5+" contained by inferred item "+threadItem.getItem().getGuid());
											}
											// Remove this attachment hash from unaccounted entries since we know we have an endpoint
											// for it
											threadUnaccountedAttachmentsHashes.remove(attachmentMd5);
										}
									}
				
									// Handle the unaccounted attachments
									// Since those hashes don't exist outside of parent emails which aren't in the thread
									// we will designate those items as inferred endpoints in order to tag them
									Set<Item> attachmentImpliedThreadNodes = new HashSet<Item>();
									// The loop ends because the designated message always carries
									// the chosen hash, so that hash is removed each pass. For
									// example, A is an endpoint with h1, B has h1 and h2, and C
									// has h2 and h3. A removes h1, leaving {h2,h3}. If h2 picks C,
									// both hashes go in one pass; if it picks B, h3 then picks C.
									while( threadUnaccountedAttachmentsHashes.size() > 0 )
									{
										String attachmentMd5 = threadUnaccountedAttachmentsHashes.iterator().next();
										if( LOGGER.isDebugEnabled() )
										{
											LOGGER.debug("   Handling unaccounted attachment "+attachmentMd5);
										}
										
										// We will find all the thread items that own this attachment, and choose the first one
										// to represent this attachment as being contained within
										threadItems = thread.getAttachmentsMd5ToThreadItems().get(attachmentMd5);
										
										// The owner is simply the first one returned by the set's
										// iterator, so when several messages share the hash, which
										// one gets tagged depends on iteration order.
										ThreadItem designatedThreadItem = threadItems.iterator().next();
										if( LOGGER.isDebugEnabled() )
										{
											LOGGER.debug("       Designating email "+designatedThreadItem.getItem().getGuid());
										}
										attachmentImpliedThreadNodes.add(designatedThreadItem.getItem());
										
										// And we will treat this item as an inferred endpoint node
										endpointAttachmentsInferred.add(designatedThreadItem.getItem());
				
										// Furthermore, we can consider ALL other attachments of this representative item as 'accounted for'
										// since we know the designated thread item provide evidence those attachments existed
										// enough that they appear within its family
										for( Item designatedThreadItemAttachment : designatedThreadItem.getAttachments() )
										{
											String designatedThreadItemAttachmentMd5 = getHash(designatedThreadItemAttachment);
											if( designatedThreadItemAttachmentMd5 == null || designatedThreadItemAttachmentMd5.length() <= 0 )
											{
												continue;
											}
											
											// remove reports whether the hash was still
											// unaccounted, which separates hashes this message
											// newly covers from those already covered.
											boolean attachmentPreviouslyUnaccounted = threadUnaccountedAttachmentsHashes.remove(designatedThreadItemAttachmentMd5);
											if( !designatedThreadItemAttachmentMd5.equals(attachmentMd5) && attachmentPreviouslyUnaccounted )
											{
												if( LOGGER.isDebugEnabled() )
												{
													LOGGER.debug("       Email handled previously unaccounted attachment "+designatedThreadItemAttachmentMd5);
												}
											}
										}
									}
								}
								// The increment runs from parallel tasks and counts every cluster
								// in a run, whether or not it was analysed.
								processedClustersCount++;
								
							}); // End cluster parallel processing hook
							
							// A stop skips all tagging for this run and every later run, but
							// trackFinished below still runs.
							if( stopRequested )
							{
								executionState = ExecutionState.STOPPED;
								break;
							}
				
		
		
							BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
							LOGGER.info("Removing all previous tags");
		
							// We will need a list of all tags this operation could have previously set
							List<String> tags = new ArrayList<String>();
							tags.add("Threading|"+clusterRun.getName()+"|Items|Inclusive|Attachment-Inferred");
							tags.add("Threading|"+clusterRun.getName()+"|All Families|Inclusive|Attachment-Inferred");
		
							tags.add("Threading|"+clusterRun.getName()+"|Items|Inclusive|Singular");
							tags.add("Threading|"+clusterRun.getName()+"|All Families|Inclusive|Singular");
		
							tags.add("Threading|"+clusterRun.getName()+"|Items|Inclusive|Ignored");
							tags.add("Threading|"+clusterRun.getName()+"|All Families|Inclusive|Ignored");
		
							tags.add("Threading|"+clusterRun.getName()+"|Items|Inclusive|Endpoint");
							tags.add("Threading|"+clusterRun.getName()+"|All Families|Inclusive|Endpoint");
		
							tags.add("Threading|"+clusterRun.getName()+"|Items|Non Inclusive");
							tags.add("Threading|"+clusterRun.getName()+"|All Families|Non Inclusive");
		
							// Next, remove all these tags that we could have set before from all items that have tags
							String query = "tag:\"Threading|"+clusterRun.getName()+"|Analysis|*\" OR tag:\"Threading|"+clusterRun.getName()+"|All Families|*\"";
							Set<Item> taggedItems = executionContext.nuixCase.searchUnsorted(query);
							if( taggedItems.size() > 0 ){
								for( String tag : tags )
								{
									stageName = iu.getFormattedString("DetectThreadingAttachmentImpliedOperation.Stage.RemovingTag", tag);
									LOGGER.info("   Removing tag "+tag);
									bulkAnnotater.removeTag(tag, taggedItems);
								}
							}
							addExecutionLog(iu.getNumeralString("DetectThreadingAttachmentImpliedOperation.Log.RemovedTagsFrom",taggedItems.size()));
		
							stageName = iu.getString("DetectThreadingAttachmentImpliedOperation.Stage.TaggingItemsInclusiveAttachmentInferred");
		
							// Here we tag the thread items for inclusive attachment-inferred endpoints
							// These are the items we decided represent attachments who presumably don't exist
							// as user generated items themselves.  In other words, these are the items that
							// are 'inferred' as endpoints
							LOGGER.info("       Tagging "+endpointAttachmentsInferred.size()+" items with Threading|"+clusterRun.getName()+"|Items|Inclusive|Attachment-Inferred");
							// The inferred set is not intersected with scope here, but it only
							// ever holds thread items, which were already filtered by scope.
							bulkAnnotater.addTag("Threading|"+clusterRun.getName()+"|Items|Inclusive|Attachment-Inferred", endpointAttachmentsInferred);
							addExecutionLog(iu.getFormattedString("DetectThreadingAttachmentImpliedOperation.Log.TaggingItemsThreadingInclusive", endpointAttachmentsInferred.size(), clusterRun.getName()));
		
							stageName = iu.getString("DetectThreadingAttachmentImpliedOperation.Stage.TaggingAllFamiliesInclusiveAttachmentInferred");
		
							// Also tag the complete families of the attachment-inferred items
							ItemUtility itemUtility = executionContext.nuixUtilities.getItemUtility();
							// Families are expanded first and then cut back to scope, so family
							// members outside the scope query stay untagged.
							Set<Item> inclusiveAttachmentInferredFamilies = itemUtility.findFamilies(endpointAttachmentsInferred);
							if( this.scopeItems != null )
							{
								inclusiveAttachmentInferredFamilies = itemUtility.intersection(inclusiveAttachmentInferredFamilies, this.scopeItems);
							}
							LOGGER.info("       Tagging "+inclusiveAttachmentInferredFamilies.size()+" items with Threading|"+clusterRun.getName()+"|All Families|Inclusive|Attachment-Inferred");
							bulkAnnotater.addTag("Threading|"+clusterRun.getName()+"|All Families|Inclusive|Attachment-Inferred", inclusiveAttachmentInferredFamilies);
							addExecutionLog(iu.getNumeralFormattedString("DetectThreadingAttachmentImpliedOperation.Log.TaggingItemsThreadingAllFamilies", inclusiveAttachmentInferredFamilies.size(), clusterRun.getName()));
		
							// Dropping the reference lets the large set be garbage-collected while
							// the later stages run; the same holds for the other assignments of
							// null below.
							inclusiveAttachmentInferredFamilies = null;
		
							// Tag inclusive singular items
							stageName = iu.getString("DetectThreadingAttachmentImpliedOperation.Stage.TaggingItemsInclusiveSingular");
		
							// The clustering search syntax "run;unclustered" selects the run's
							// unclustered items, which are tagged as singular.
							Set<Item> unclusteredItems = executionContext.nuixCase.searchUnsorted("cluster:\""+clusterRun.getName()+";unclustered\"");
							if( this.scopeItems != null )
							{
								unclusteredItems = itemUtility.intersection(unclusteredItems, this.scopeItems);
							}
							LOGGER.info("       Tagging "+unclusteredItems.size()+" items with Threading|"+clusterRun.getName()+"|Items|Inclusive|Singular");
							bulkAnnotater.addTag("Threading|"+clusterRun.getName()+"|Items|Inclusive|Singular", unclusteredItems);
							addExecutionLog(iu.getNumeralFormattedString("DetectThreadingAttachmentImpliedOperation.Log.TaggingInclusiveSingular", unclusteredItems.size(), clusterRun.getName()));
		
							stageName = iu.getString("DetectThreadingAttachmentImpliedOperation.Stage.TaggingAllFamiliesInclusiveSingular");
		
							Set<Item> unclusteredItemsFamilies = itemUtility.findFamilies(unclusteredItems);
							unclusteredItems = null;
							if( this.scopeItems != null )
							{
								unclusteredItemsFamilies = itemUtility.intersection(unclusteredItemsFamilies, this.scopeItems);
							}
							LOGGER.info("       Tagging "+unclusteredItemsFamilies.size()+" items with Threading|"+clusterRun.getName()+"|All Families|Inclusive|Singular");
							bulkAnnotater.addTag("Threading|"+clusterRun.getName()+"|All Families|Inclusive|Singular", unclusteredItemsFamilies);
							addExecutionLog(iu.getNumeralFormattedString("DetectThreadingAttachmentImpliedOperation.Log.TaggingAllFamiliesInclusiveSingular", unclusteredItemsFamilies.size(), clusterRun.getName()));
		
							unclusteredItemsFamilies = null;
		
							stageName = iu.getString("DetectThreadingAttachmentImpliedOperation.Stage.TaggingItemsInclusiveIgnored");
		
							// The same search form with "ignored" selects the run's ignored items.
							Set<Item> ignoredItems = executionContext.nuixCase.searchUnsorted("cluster:\""+clusterRun.getName()+";ignored\"");
							if( this.scopeItems != null )
							{
								ignoredItems = itemUtility.intersection(ignoredItems, this.scopeItems);
							}
							LOGGER.info("       Tagging "+ignoredItems.size()+" items with Threading|"+clusterRun.getName()+"|Items|Inclusive|Ignored");
							bulkAnnotater.addTag("Threading|"+clusterRun.getName()+"|Items|Inclusive|Ignored", ignoredItems);
							addExecutionLog(iu.getNumeralFormattedString("DetectThreadingAttachmentImpliedOperation.Log.TaggingInclusiveIgnored", ignoredItems.size(), clusterRun.getName()));
		
							stageName = iu.getString("DetectThreadingAttachmentImpliedOperation.Stage.TaggingAllFamiliesInclusiveIgnored");
		
							Set<Item> ignoredItemsFamilies = itemUtility.findFamilies(ignoredItems);
							if( this.scopeItems != null )
							{
								ignoredItemsFamilies = itemUtility.intersection(ignoredItemsFamilies, this.scopeItems);
							}
							LOGGER.info("       Tagging "+ignoredItemsFamilies.size()+" items with Threading|"+clusterRun.getName()+"|All Families|Inclusive|Ignored");
							bulkAnnotater.addTag("Threading|"+clusterRun.getName()+"|All Families|Inclusive|Ignored", ignoredItemsFamilies);
							addExecutionLog(iu.getNumeralFormattedString("DetectThreadingAttachmentImpliedOperation.Log.TaggingAllFamiliesInclusiveIgnored", ignoredItemsFamilies.size(), clusterRun.getName()));
		
							ignoredItemsFamilies = null;
		
		
							stageName = iu.getString("DetectThreadingAttachmentImpliedOperation.Stage.TaggingItemsInclusiveEndpoint");
		
							// Endpoint items are taken from the search index with both endpoint
							// statuses, rather than from the in-memory analysis.
							Set<Item> endpointItems = executionContext.nuixCase.searchUnsorted("cluster:\""+clusterRun.getName()+";;endpoint\" OR cluster:\""+clusterRun.getName()+";;endpoint-attach\"");
							if( this.scopeItems != null )
							{
								endpointItems = itemUtility.intersection(endpointItems, this.scopeItems);
							}
							LOGGER.info("       Tagging "+endpointItems.size()+" items with Threading|"+clusterRun.getName()+"|Items|Inclusive|Endpoint");
							bulkAnnotater.addTag("Threading|"+clusterRun.getName()+"|Items|Inclusive|Endpoint", endpointItems);
							addExecutionLog(iu.getNumeralFormattedString("DetectThreadingAttachmentImpliedOperation.Log.TaggingInclusiveEndpoint", endpointItems.size(), clusterRun.getName()));
		
							stageName = iu.getString("DetectThreadingAttachmentImpliedOperation.Stage.TaggingAllFamiliesInclusiveEndpoint");
		
							Set<Item> endpointItemsFamilies = itemUtility.findFamilies(endpointItems);
							endpointItems = null;
							if( this.scopeItems != null )
							{
								endpointItemsFamilies = itemUtility.intersection(endpointItemsFamilies, this.scopeItems);
							}
							LOGGER.info("       Tagging "+endpointItemsFamilies.size()+" items with Threading|"+clusterRun.getName()+"|All Families|Inclusive|Endpoint");
							bulkAnnotater.addTag("Threading|"+clusterRun.getName()+"|All Families|Inclusive|Endpoint", endpointItemsFamilies);
							addExecutionLog(iu.getNumeralFormattedString("DetectThreadingAttachmentImpliedOperation.Log.TaggingAllFamiliesInclusiveEndpoint", endpointItemsFamilies.size(), clusterRun.getName()));
		
							endpointItemsFamilies = null;
		
							stageName = iu.getString("DetectThreadingAttachmentImpliedOperation.Stage.TaggingItemsNonInclusive");
		
							// This search excludes items carrying any of the four Items|Inclusive
							// tags, so it has to run after all of them have been applied in this
							// pass.
							Set<Item> nonInclusiveItems = executionContext.nuixCase.searchUnsorted("cluster:\""+clusterRun.getName()+"\" and "+
									"!tag:\"Threading|"+clusterRun.getName()+"|Items|Inclusive|Singular\" and "+
									"!tag:\"Threading|"+clusterRun.getName()+"|Items|Inclusive|Attachment-Inferred\" and "+
									"!tag:\"Threading|"+clusterRun.getName()+"|Items|Inclusive|Endpoint\" and "+
									"!tag:\"Threading|"+clusterRun.getName()+"|Items|Inclusive|Ignored\"");
							if( this.scopeItems != null )
							{
								nonInclusiveItems = itemUtility.intersection(nonInclusiveItems, this.scopeItems);
							}
							LOGGER.info("       Tagging "+nonInclusiveItems.size()+" items with Threading|"+clusterRun.getName()+"|Items|Non Inclusive");
							bulkAnnotater.addTag("Threading|"+clusterRun.getName()+"|Items|Non Inclusive", nonInclusiveItems);
							addExecutionLog(iu.getNumeralFormattedString("DetectThreadingAttachmentImpliedOperation.Log.TaggingNonInclusive", nonInclusiveItems.size(), clusterRun.getName()));
		
							stageName = iu.getString("DetectThreadingAttachmentImpliedOperation.Stage.TaggingAllFamiliesNonInclusive");
		
							Set<Item> nonInclusiveItemsFamilies = itemUtility.findFamilies(nonInclusiveItems);
							nonInclusiveItems = null;
							if( this.scopeItems != null )
							{
								nonInclusiveItemsFamilies = itemUtility.intersection(nonInclusiveItemsFamilies, this.scopeItems);
							}
							LOGGER.info("       Tagging "+nonInclusiveItemsFamilies.size()+" items with Threading|"+clusterRun.getName()+"|All Families|Non Inclusive");
							bulkAnnotater.addTag("Threading|"+clusterRun.getName()+"|All Families|Non Inclusive", nonInclusiveItemsFamilies);
							addExecutionLog(iu.getNumeralFormattedString("DetectThreadingAttachmentImpliedOperation.Log.TaggingAllFamiliesNonInclusive", nonInclusiveItemsFamilies.size(), clusterRun.getName()));
		
							nonInclusiveItemsFamilies = null;
						}
					
					} catch (Throwable e) {
						// Any failure records the exception and the ERROR state, and the return
						// below means trackFinished is never reached on this path.
						LOGGER.error("Operation unchecked exception", e);
						exception = e;
						executionState = ExecutionState.ERROR;
						LOGGER.info("Done processing error");
						return;
					}
	
			// Reached after normal completion and after a stop.
			trackFinished();
		});
	
		// Names the worker thread after the operation so it can be identified in thread dumps and
		// logs.
		startTriggerThread.setName("Automate - Operation " + getOperationName());
	
		// Start the thread; operation execution is underway.
		startTriggerThread.start();
		// Returns as soon as the thread has started; completion is reported by the worker through
		// trackFinished or the ERROR state.
		return;
	}
	
	@Override
	public String getPrintablePercentageComplete(){
		String result = "";
		// The normalized value comes from the base class; for example 0.25 becomes "23.75%" after
		// the 95 scaling below.
		double percentageComplete = getNormalizedPercentageComplete();
		if (!Double.isNaN(percentageComplete))
		{
			// Cluster processing accounts for the first 95%
			result = String.format("%.2f%%", percentageComplete * 95);
		}
		
		// While tagging, the stage label follows the percentage after " / "; during cluster
		// analysis stageName is empty, so the processed-cluster count is appended instead.
		if( stageName != null && stageName.length() > 0 ){
			result = result + " / " + stageName;
		}else {
			// The count string is appended with no separator.
			result += iu.getNumeralString("DetectThreadingAttachmentImpliedOperation.Progress.ClustersProcessed", processedClustersCount);
		}
		return result;
	}
	
	@Override
	protected double getPercentageComplete(){
		// With no clusters counted, 0 is returned instead of dividing by zero; for example 50
		// processed of 200 total gives 0.25, measured across all matching runs together.
		if (totalClustersCount > 0)
			return (double)processedClustersCount / (double)totalClustersCount;
		else
			return 0.0;
	}
	
}
