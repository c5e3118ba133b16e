/*
 * Adds custodians and their data sources to a Purview case from a list of submissions, taken
 * either from a file or from the operation's own list, then publishes the resulting custodian and
 * data-source IDs as workflow parameters. startTriggered does all the work in order on the
 * operation's background thread: it trims and normalizes emails, lists the case's existing
 * custodians and their sources, creates or reactivates custodians, drops invalid and duplicate
 * submissions, expands user submissions into team group submissions, and then creates or reuses
 * each data source. Maps filled in the early steps are read and extended by the later ones, so the
 * steps cannot be reordered. Progress goes through the stage fields, which the two percentage
 * methods read while the worker runs.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.AdaptiveThreadPoolExecutorFactory;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.internal.graphapi.Group;
import com.ralravia.automate.utils.models.internal.graphapi.MicrosoftGraphObject;
import com.ralravia.automate.utils.models.internal.graphapi.Site;
import com.ralravia.automate.utils.models.internal.graphapi.Team;
import com.ralravia.automate.utils.models.internal.purview.Custodian;
import com.ralravia.automate.utils.models.internal.purview.DataSource;
import com.ralravia.automate.utils.models.internal.purview.DataSourceContainerStatus;
import com.ralravia.automate.utils.models.internal.purview.DataSourceType;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.exceptions.WorkflowExecutionStopRequested;
import com.ralravia.automate.workflow.core.execution.options.purview.CustodialDataSourceSubmission;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.openimaj.util.parallel.Parallel;
import org.openimaj.util.parallel.partition.RangePartitioner;

public class PurviewAddCustodialDataSourcesOperationImplementation extends PurviewAddCustodialDataSourcesOperation
{
	/**
	 * Registered with the parent operation class rather than with this implementation class.
	 */
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(PurviewAddCustodialDataSourcesOperation.class);

	// percentage completion logic

	private transient double stageId;
	/**
	 * The stage position is a double so it can be fractional (2.5 is used for data-source
	 * handling). getPercentageComplete adds in-stage progress to stageId and divides the sum by
	 * stageCount.
	 */
	private transient double stageCount;
	/**
	 * Item total of the current stage. While it is zero, such as during preparation, in-stage
	 * progress counts as nothing and no item count is printed.
	 */
	private transient long stageItems;
	/**
	 * A new counter is created at each counted stage. It is atomic because pool threads increment
	 * it during the custodian stage. It stays null until the first counted stage, and
	 * getPercentageComplete checks for that.
	 */
	private transient AtomicLong processedItems;

	@Override
	public void startTriggered()
	{
		// Preparation and listing report as stage 0 of 4. Nothing is counted yet, so progress
		// stays at the 0.0001 floor.
		stageCount = 4;
		stageId = 0;

		// All processing runs inside this lambda. An early return from it ends the run without
		// publishing any result parameters.
		runStartTriggeredThread( () -> {

			// Runs before any of the operation's fields are used inside the worker.
			initialize();

			// USER PROCESSING START

			stageName = iu.getString( "PurviewAddCustodialDataSourcesOperation.Stage.PreparingCustodialDataSources" );

			// A working copy, so the removals and additions below never change the configured
			// list. The submission objects themselves are the same references, and their fields
			// are rewritten in place.
			List<CustodialDataSourceSubmission> custodialDataSources = new ArrayList<>();
			if ( useCustodialDataSourcesFile )
			{
				// The path may contain parameter placeholders. It is resolved first, and the
				// resolved path is written back to the field before the file is read.
				custodialDataSourcesFileLocation = executionContext.evalParameters( custodialDataSourcesFileLocation, this );
				addExecutionLog( iu.getFormattedString( "PurviewAddCustodialDataSourcesOperation.Log.CustodialDataSourcesFile", custodialDataSourcesFileLocation ) );
				custodialDataSources.addAll( readCustodialDataSourcesFile( custodialDataSourcesFileLocation ) );
			}
			else
			{
				custodialDataSources.addAll( this.custodialDataSources );
			}

			// With no submissions, only a warning is recorded and the worker returns, so none of
			// the result parameters are set.
			if ( custodialDataSources.isEmpty() )
			{
				addWarning( iu.getString( "PurviewAddCustodialDataSourcesOperation.Log.NoCustodialDataSources" ) );
				return;
			}

			// COLLECT USER EMAILS FROM CUSTODIAL DATA SOURCE SUBMISSIONS,
			// THEN QUERY USER EMAIL AND NORMALIZE THEM

			Set<String> userEmails = new HashSet<>();
			// Each submission is trimmed first so the email set holds trimmed values. The
			// custodian email of every submission is collected, plus the value of each USER
			// submission, because both name users whose address may need normalizing.
			for ( CustodialDataSourceSubmission custodialDataSourceSubmission : custodialDataSources )
			{
				normalizeCustodialDataSourceSubmission( custodialDataSourceSubmission );
				if ( custodialDataSourceSubmission.getCustodianEmail() != null ) userEmails.add( custodialDataSourceSubmission.getCustodianEmail() );
				if ( custodialDataSourceSubmission.getType() == DataSourceType.USER )
				{
					if ( custodialDataSourceSubmission.getValue() != null ) userEmails.add( custodialDataSourceSubmission.getValue() );
				}
			}

			// QUERY USER EMAILS NORMALIZATION

			Map<String, String> emailToNormalizedEmail = new HashMap<>();
			// Normalization is best-effort. On IOException a warning is added and the map stays
			// empty, so each email below falls back to itself through getOrDefault.
			try
			{
				LOGGER.info( "Normalizing " + userEmails.size() + " user emails" );
				emailToNormalizedEmail.putAll( purviewRestClient.normalizeUserEmails( userEmails ) );
			}
			catch ( IOException e )
			{
				LOGGER.error( "Error normalizing userEmails", e );
				addWarning( iu.getFormattedString( "PurviewAddCustodialDataSourcesOperation.Warning.CannotNormalizeUserEmails", ExceptionUtils.getExceptionPrintableMessage( e ) ) );
			}

			// APPLY USER EMAILS NORMALIZATION

			Set<String> custodianEmails = ConcurrentHashMap.newKeySet();
			for ( CustodialDataSourceSubmission custodialDataSourceSubmission : custodialDataSources )
			{
				String custodianEmail = custodialDataSourceSubmission.getCustodianEmail();
				if ( custodianEmail != null )
				{
					String normalizedEmail = emailToNormalizedEmail.getOrDefault( custodianEmail, custodianEmail );
					custodialDataSourceSubmission.setCustodianEmail( normalizedEmail );
					custodianEmails.add( normalizedEmail );

					if ( !custodianEmail.equals( normalizedEmail ) )
					{
						LOGGER.info( "Normalized " + custodianEmail + " to " + normalizedEmail );
					}
				}

				// Only USER values are user emails. Values of other types are left as submitted.
				if ( custodialDataSourceSubmission.getType() == DataSourceType.USER )
				{
					String userEmail = custodialDataSourceSubmission.getValue();
					if ( userEmail != null )
					{
						String normalizedEmail = emailToNormalizedEmail.getOrDefault( userEmail, userEmail );
						custodialDataSourceSubmission.setValue( normalizedEmail );

						if ( !userEmail.equals( normalizedEmail ) )
						{
							LOGGER.info( "Normalized " + userEmail + " to " + normalizedEmail );
						}
					}
				}
			}

			// LISTING EXISTING CUSTODIANS AND THEIR DATA SOURCES

			Map<String, Custodian> existingCustodians = new ConcurrentHashMap<>();
			// Keyed by custodian email. The inner map indexes each of that custodian's sources by
			// its value and by its normalized site URL. custodiansWithSiteSources marks custodians
			// that already own a SITE source. Concurrent collections are needed because the
			// listing below fills them from several threads.
			Map<String, Map<String, DataSource>> existingCustodianDataSources = new ConcurrentHashMap<>();
			Set<String> custodiansWithSiteSources = ConcurrentHashMap.newKeySet();

			LOGGER.info( "Listing existing case custodians" );
			// Every custodian of the case is listed, but only those whose email appears in
			// custodianEmails are tracked. The rest never enter existingCustodians, so they are
			// absent from the result parameters.
			List<Custodian> caseCustodians = purviewRestClient.getCustodians( purviewCaseId );
			// RangePartitioner splits the list into ranges, and each range's iterator runs on the
			// adaptive executor. The loop stops taking items once stopRequested is set, and the
			// check after the call turns the stop into WorkflowExecutionStopRequested.
			Parallel.forEachPartitioned( new RangePartitioner<>( caseCustodians, parallelThreads ),
				iterator -> {
					while ( iterator.hasNext() && !stopRequested )
					{
						Custodian existingCustodian = iterator.next();
						LOGGER.info( "Existing custodian: " + existingCustodian );

						if ( custodianEmails.contains( existingCustodian.getEmail() ) )
						{
							Map<String, DataSource> existingDataSource = new ConcurrentHashMap<>();
							// The custodian is registered before its sources are fetched. If
							// fetching fails, it still counts as existing, with an empty or
							// partial source map.
							existingCustodianDataSources.put( existingCustodian.getEmail(), existingDataSource );

							existingCustodians.put( existingCustodian.getEmail(), existingCustodian );

							LOGGER.info( "Getting data sources for custodian: " + existingCustodian );
							try
							{
								for ( DataSource dataSource : purviewRestClient.getAllDataSourcesForCustodian( purviewCaseId, existingCustodian.getId() ) )
								{
									String value = dataSource.getDataSourceValue();
									if ( value != null ) existingDataSource.put( value, dataSource );

									String siteUrl = getUserUnifiedSourceWebUrl( dataSource );
									if ( siteUrl != null ) existingDataSource.putIfAbsent( siteUrl, dataSource );

									// Only custodians marked here, or given a site source later in
									// the run, get the SharePoint URL lookup that searches for a
									// reusable site source.
									if ( dataSource.getSourceType() == DataSourceType.SITE ) custodiansWithSiteSources.add( existingCustodian.getEmail() );
								}
							}
							catch ( Exception e )
							{
								LOGGER.error( "Error getting existing data sources for custodian " + existingCustodian.getEmail(), e );
							}
						}
					}
				},
				AdaptiveThreadPoolExecutorFactory.newAdaptiveThreadPoolExecutor()
			);
			// Stops before any custodian is created or changed.
			if ( stopRequested ) throw new WorkflowExecutionStopRequested();

			// CREATING CUSTODIANS

			stageId = 1;
			stageName = iu.getString( "PurviewAddCustodialDataSourcesOperation.Stage.AddingCustodialDataSources" );
			stageItems = custodianEmails.size();
			processedItems = new AtomicLong();

			// Replaced with a new concurrent set on each run. It collects the ID of every
			// custodian that was found or created without error.
			consumptionCustodianIds = ConcurrentHashMap.newKeySet();

			// Captured before the loop below, because that loop adds newly created custodians to
			// existingCustodians.
			long custodianExistsCount = existingCustodians.size();
			AtomicLong custodianAddedCount = new AtomicLong();
			AtomicLong custodianActivatedCount = new AtomicLong();
			AtomicLong failedToAddCustodiansCount = new AtomicLong();

			LOGGER.info( "Handling new custodians" );
			// Each email either reuses its existing custodian, reactivating it when it is
			// RELEASED, or creates a new one and stores it so the data-source step can find it.
			// The loop does not check stopRequested. The stop check comes only after every email
			// has been handled.
			Parallel.forEachPartitioned( new RangePartitioner<>( custodianEmails, parallelThreads ),
				iterator -> {
					while ( iterator.hasNext() )
					{
						String custodianEmail = iterator.next();

						try
						{
							Custodian custodian;

							if ( existingCustodians.containsKey( custodianEmail ) )
							{
								custodian = existingCustodians.get( custodianEmail );
								if ( custodian.getStatus() != null )
								{
									LOGGER.info( "Custodian " + custodianEmail + " exists with status " + custodian.getStatus() );
								}
								else
								{
									LOGGER.info( "Custodian " + custodianEmail + " exists" );
								}

								// Only RELEASED custodians are activated. Any other status,
								// including null, is left as it is.
								if ( custodian.getStatus() == DataSourceContainerStatus.RELEASED )
								{
									LOGGER.info( "Custodian " + custodianEmail + " activating ..." );
									purviewRestClient.activateCustodian( purviewCaseId, custodian.getId() );
									custodianActivatedCount.getAndIncrement();
								}
							}
							else
							{
								custodian = new Custodian();
								custodian.setEmail( custodianEmail );

								LOGGER.info( "Custodian " + custodianEmail + " does not exist, creating ..." );
								// The returned custodian replaces the local one, because its ID is
								// needed for consumptionCustodianIds and for creating sources.
								custodian = purviewRestClient.createCustodian( purviewCaseId, custodian );
								existingCustodians.put( custodianEmail, custodian );
								custodianAddedCount.getAndIncrement();
							}

							// Reached only when no exception occurred, so failed custodians
							// contribute no ID.
							consumptionCustodianIds.add( custodian.getId() );
						}
						catch ( Exception e )
						{
							addWarning( iu.getFormattedString( "PurviewAddCustodialDataSourcesOperation.Warning.CannotProcessCustodian",
								custodianEmail, ExceptionUtils.getExceptionPrintableMessage( e ) ) );
							// Dropping the email means this custodian's submissions are skipped
							// later as not found, and it is left out of the result parameters.
							existingCustodians.remove( custodianEmail );
							failedToAddCustodiansCount.getAndIncrement();
						}

						// Counted on failure too, so stage progress still reaches its end.
						processedItems.getAndIncrement();
					}
				},
				AdaptiveThreadPoolExecutorFactory.newAdaptiveThreadPoolExecutor()
			);

			// The added count is always logged, even when it is zero. The other summaries appear
			// only when nonzero.
			addExecutionLog( iu.getNumeralString( "PurviewAddCustodialDataSourcesOperation.Log.AddedNewCustodians", custodianAddedCount.get() ) );
			if ( custodianActivatedCount.get() > 0 ) addExecutionLog( iu.getNumeralString( "PurviewAddCustodialDataSourcesOperation.Log.ActivatedExistingCustodians", custodianActivatedCount.get() ) );
			if ( custodianExistsCount > 0 ) addExecutionLog( iu.getNumeralString( "PurviewAddCustodialDataSourcesOperation.Log.FoundExistingCustodians", custodianExistsCount ) );
			if ( failedToAddCustodiansCount.get() > 0 ) addExecutionLog( iu.getNumeralString( "PurviewAddCustodialDataSourcesOperation.Log.FailedToAddCustodians", failedToAddCustodiansCount.get() ) );

			if ( stopRequested ) throw new WorkflowExecutionStopRequested();

			// USER PROCESSING END, SCOPE PROCESSING START

			stageId = 2.5;
			stageName = iu.getString( "PurviewAddCustodialDataSourcesOperation.Stage.AddingCustodialDataSources" );

			AtomicLong dataSourcesAddedCount = new AtomicLong();
			AtomicLong dataSourcesExistCount = new AtomicLong();
			AtomicLong dataSourcesInvalidCount = new AtomicLong();
			AtomicLong failedToAddDataSourcesCount = new AtomicLong();

			// Sets, so a source matched by several submissions appears only once in the published
			// IDs.
			Set<String> scopeDataSourceIds = ConcurrentHashMap.newKeySet();
			Set<String> scopeDataSourceODataIds = ConcurrentHashMap.newKeySet();

			LOGGER.info( "Handling custodial data sources" );

			// IDENTIFY AND FILTER OUT DUPLICATE AND INVALID CUSTODIAL DATA SOURCES

			Map<String, Map<String, Set<String>>> existingDataSourceValues = new HashMap<>(); // Custodian Email -> Source Value -> Included Sources
			// The inner map's key is the trimmed value, and its set records which of "mailbox" and
			// "site" an earlier submission in this list already claimed for that custodian and
			// value.
			ListIterator<CustodialDataSourceSubmission> custodialDataSourceIterator = custodialDataSources.listIterator();
			// A 1-based position among all submissions seen, removed ones included, used to point
			// warnings at the offending entry.
			int i = 0;
			while ( custodialDataSourceIterator.hasNext() )
			{
				CustodialDataSourceSubmission custodialDataSourceSubmission = custodialDataSourceIterator.next();
				LOGGER.info( "Handling Custodial Data Source " + custodialDataSourceSubmission );
				i++;

				DataSourceType dataSourceType = custodialDataSourceSubmission.getType();
				String custodianEmail = custodialDataSourceSubmission.getCustodianEmail();
				String value = custodialDataSourceSubmission.getValue();
				boolean invalid = false;
				boolean exists = false;

				// The checks are not exclusive. One submission can raise several warnings but is
				// counted as invalid only once.
				if ( dataSourceType == null )
				{
					addWarning( iu.getFormattedString( "PurviewAddCustodialDataSourcesOperation.Warning.InvalidCustodialDataSourceType", i ) );
					invalid = true;
				}
				if ( custodianEmail == null || custodianEmail.trim().isEmpty() )
				{
					addWarning( iu.getFormattedString( "PurviewAddCustodialDataSourcesOperation.Warning.InvalidCustodialDataSourceCustodianEmail", i ) );
					invalid = true;
				}
				// A group submission that asks for neither mailbox nor site has nothing to add.
				if ( dataSourceType == DataSourceType.UNIFIED_GROUP && !custodialDataSourceSubmission.getIncludeMailbox() && !custodialDataSourceSubmission.getIncludeSite() )
				{
					addWarning( iu.getFormattedString( "PurviewAddCustodialDataSourcesOperation.Warning.InvalidCustodialDataSourceIncludedSources", i ) );
					invalid = true;
				}
				// A USER submission without a value defaults to its custodian's own email. The
				// value is written back so later passes see it. If the custodian email is also
				// missing, the value check below marks the submission invalid.
				if ( dataSourceType == DataSourceType.USER && ( value == null || value.trim().isEmpty() ) )
				{
					value = custodianEmail;
					custodialDataSourceSubmission.setValue( value );
				}
				if ( value == null || value.trim().isEmpty() )
				{
					addWarning( iu.getFormattedString( "PurviewAddCustodialDataSourcesOperation.Warning.InvalidCustodialDataSourceValue", i ) );
					invalid = true;
				}

				if ( invalid )
				{
					dataSourcesInvalidCount.getAndIncrement();
				}
				else
				{
					value = value.trim();

					// Example for one custodian and value: the first submission asks for mailbox,
					// giving the set {mailbox}. A second asks for mailbox and site; the mailbox
					// add fails, so includeMailbox is cleared and only site is kept. A third
					// asking for mailbox then has both flags false, is marked existing and is
					// removed. The first submission for a value is never marked existing.
					Map<String, Set<String>> custodianDataSourceValues = existingDataSourceValues.computeIfAbsent( custodianEmail.trim(), k -> new HashMap<>() );

					Set<String> valueSources = custodianDataSourceValues.get( value );
					if ( valueSources == null )
					{
						valueSources = new HashSet<>();
						custodianDataSourceValues.put( value, valueSources );

						if ( custodialDataSourceSubmission.getIncludeMailbox() ) valueSources.add( "mailbox" );
						if ( custodialDataSourceSubmission.getIncludeSite() ) valueSources.add( "site" );
					}
					else
					{
						if ( custodialDataSourceSubmission.getIncludeMailbox() && !valueSources.add( "mailbox" ) ) custodialDataSourceSubmission.setIncludeMailbox( false );
						if ( custodialDataSourceSubmission.getIncludeSite() && !valueSources.add( "site" ) ) custodialDataSourceSubmission.setIncludeSite( false );

						if ( !custodialDataSourceSubmission.getIncludeMailbox() && !custodialDataSourceSubmission.getIncludeSite() ) exists = true;
					}
				}

				if ( exists ) dataSourcesExistCount.getAndIncrement();
				// Removing through the iterator keeps the iteration valid.
				if ( invalid || exists ) custodialDataSourceIterator.remove();
			}

			// QUERY USER ASSOCIATED TEAMS IF THE USER HAS TEAMS ENABLED

			Map<String, List<Team>> userToTeams = new HashMap<>();
			// After the first IOException from getUserAssociatedTeams, that user and every later
			// user fall back to getUserJoinedTeams. Exceptions from the fallback are not caught in
			// this method.
			boolean errorQueryingAssociatedTeams = false;
			for ( CustodialDataSourceSubmission custodialDataSourceSubmission : custodialDataSources )
			{
				// Teams are fetched when trackTeamsForAllUserSources is set or the submission asks
				// for teams. userToTeams caches the result per email, so each user is queried
				// once, unless the result was null and left no entry.
				if ( custodialDataSourceSubmission.getType() == DataSourceType.USER && ( trackTeamsForAllUserSources || custodialDataSourceSubmission.getIncludeTeams() ) )
				{
					String userEmail = custodialDataSourceSubmission.getValue();
					if ( !userToTeams.containsKey( userEmail ) )
					{
						List<Team> teams = null;
						if ( !errorQueryingAssociatedTeams )
						{
							try
							{
								teams = purviewRestClient.getUserAssociatedTeams( userEmail );
							}
							catch ( IOException e )
							{
								LOGGER.error( "Error querying associated teams for user: " + userEmail, e );
								addWarning( iu.getFormattedString( "PurviewAddCustodialDataSourcesOperation.Warning.CannotQueryForAllUserTeams", ExceptionUtils.getExceptionPrintableMessage( e ) ) );
								errorQueryingAssociatedTeams = true;
							}
						}

						if ( errorQueryingAssociatedTeams )
						{
							teams = purviewRestClient.getUserJoinedTeams( userEmail );
						}

						if ( teams != null ) userToTeams.put( userEmail, teams );
					}
				}
			}

			// ADDING NEW CUSTODIAL DATA SOURCES

			Map<String, Set<String>> custodianAssignedTeams = new HashMap<>();
			// Second pass: a USER submission with includeTeams gains one UNIFIED_GROUP submission
			// per team mail, asking for mailbox and site. ListIterator.add inserts before the
			// cursor, so next() never returns the new entries and they are not expanded again.
			// Teams tracked only through trackTeamsForAllUserSources are published below but get
			// no sources.
			custodialDataSourceIterator = custodialDataSources.listIterator();
			while ( custodialDataSourceIterator.hasNext() )
			{
				CustodialDataSourceSubmission custodialDataSourceSubmission = custodialDataSourceIterator.next();
				String custodianEmail = custodialDataSourceSubmission.getCustodianEmail();

				if ( custodialDataSourceSubmission.getType() == DataSourceType.USER && custodialDataSourceSubmission.getIncludeTeams() )
				{
					List<Team> teams = userToTeams.get( custodialDataSourceSubmission.getValue() );
					if ( teams != null )
					{
						// Per custodian, each team mail is added only once, even when several of
						// that custodian's users belong to the same team. These generated
						// submissions bypass the duplicate filter above. Repeats are instead
						// matched against existingDataSources when they are processed.
						Set<String> assignedTeams = custodianAssignedTeams.computeIfAbsent( custodianEmail, k -> new HashSet<>() );
						for ( Team team : teams )
						{
							if ( assignedTeams.add( team.getMail() ) )
							{
								CustodialDataSourceSubmission teamDataSourceSubmission = new CustodialDataSourceSubmission( custodianEmail );
								teamDataSourceSubmission.setValue( team.getMail() );
								teamDataSourceSubmission.setType( DataSourceType.UNIFIED_GROUP );
								teamDataSourceSubmission.setIncludeMailbox( true );
								teamDataSourceSubmission.setIncludeSite( true );
								custodialDataSourceIterator.add( teamDataSourceSubmission );
							}
						}
					}
				}
			}

			// The item total becomes the final list size, including generated team submissions.
			stageItems = custodialDataSources.size();
			processedItems = new AtomicLong();

			// Runs sequentially. Any exception for a submission adds a warning naming its value
			// and counts it as failed, and the loop moves on.
			for ( CustodialDataSourceSubmission custodialDataSourceSubmission : custodialDataSources )
			{
				DataSourceType dataSourceType = custodialDataSourceSubmission.getType();
				String custodianEmail = custodialDataSourceSubmission.getCustodianEmail();
				String value = custodialDataSourceSubmission.getValue();

				try
				{
					// Trimming is repeated because the filter above trimmed only its local copies.
					// The custodian email is non-null here, because invalid submissions were
					// removed and team submissions copy an already validated email.
					custodianEmail = custodianEmail.trim();
					if ( dataSourceType == DataSourceType.USER && ( value == null || value.trim().isEmpty() ) ) value = custodianEmail;
					value = value.trim();

					// No custodian is found when its creation or activation failed earlier. That
					// submission is only logged.
					Custodian custodian = existingCustodians.get( custodianEmail );

					if ( custodian == null )
					{
						LOGGER.warn( "Cannot find existing Custodian " + custodianEmail );
						continue;
					}
					else
					{
						// Custodians created in this run have no source map yet, so an empty one
						// is added to receive the sources created below.
						if ( !existingCustodianDataSources.containsKey( custodianEmail ) ) existingCustodianDataSources.put( custodianEmail, new HashMap<>() );

						Map<String, DataSource> existingDataSources = existingCustodianDataSources.get( custodianEmail );

						DataSource existingDataSource = existingDataSources.get( value );
						String siteKey = dataSourceType == DataSourceType.SITE ? normalizeSiteUrl( value ) : null;
						if ( existingDataSource == null && siteKey != null ) existingDataSource = existingDataSources.get( siteKey );

						if ( dataSourceType == DataSourceType.USER || dataSourceType == DataSourceType.UNIFIED_GROUP )
						{
							if ( custodialDataSourceSubmission.getIncludeMailbox() || custodialDataSourceSubmission.getIncludeSite() )
							{
								// Holds the parts, "mailbox" and/or "site", that were requested
								// but are absent from an existing source with the same value. It
								// holds every requested part when none exists.
								List<String> sources = getMissingIncludedSources( custodialDataSourceSubmission, existingDataSource );

								if ( sources.contains( "site" ) )
								{
									DataSource siteSource = null;
									String siteUrl = null;

									// The SharePoint URL is looked up only for custodians known to
									// own a site source, so it can reuse one already stored under
									// that URL.
									if ( custodiansWithSiteSources.contains( custodianEmail ) )
									{
										siteUrl = queryUserUnifiedSourceSiteUrl( dataSourceType, value );
										if ( siteUrl != null )
										{
											siteSource = existingDataSources.get( siteUrl );
											if ( siteSource != null )
											{
												LOGGER.info( "Found existing Site source for " + dataSourceType + " source " + value + ", removing site from " + dataSourceType + " source submission and using existing Site source" );
											}
										}
									}

									if ( siteSource == null )
									{
										// When a USER's UPN differs from its email, the site part
										// is split off into a separate SITE source built from the
										// personal site URL. If no URL is found, site is dropped
										// from the request. When the UPN is empty or equal to the
										// email, site stays in the user source.
										if ( dataSourceType == DataSourceType.USER )
										{
											try
											{
												String upn = purviewRestClient.getUserUpn( value );
												if ( upn != null && !upn.isEmpty() && !value.equals( upn ) )
												{
													if ( siteUrl == null ) siteUrl = queryUserUnifiedSourceSiteUrl( DataSourceType.USER, value );

													if ( siteUrl != null && !siteUrl.trim().isEmpty() )
													{
														LOGGER.info( "Detected difference with email and upn, replacing User source includeSite option with Site source " + siteUrl );
														siteSource = new DataSource();
														siteSource.setSourceType( DataSourceType.SITE );
														siteSource.setSite( new Site() );
														siteSource.getSite().setWebUrl( siteUrl );

														LOGGER.info( "Creating Site Source for Custodian " + custodian.getId() + ": " + siteSource );
														siteSource = purviewRestClient.createSiteSourceForCustodian( purviewCaseId, custodian.getId(), siteSource );

														custodiansWithSiteSources.add( custodianEmail );
														existingDataSources.put( siteUrl, siteSource );
														dataSourcesAddedCount.getAndIncrement();
													}
													else
													{
														LOGGER.info( "Removing site source from User data source, could not find personal Site URL for email: " + value );
														sources.remove( "site" );
													}
												}
											}
											catch ( Exception e )
											{
												LOGGER.error( "Error creating separate Site source for User source", e );
												// A failure here is only logged. Resetting to null
												// discards a site source that was built but may not
												// have been created, so site stays in the user
												// source request.
												siteSource = null;
											}
										}
									}

									// A found or newly created site source covers the site part,
									// so site is removed from the request and that source's IDs
									// join the published scope.
									if ( siteSource != null )
									{
										sources.remove( "site" );
										scopeDataSourceIds.add( siteSource.getId() );
										scopeDataSourceODataIds.add( siteSource.getODataId() );
									}
								}

								// Nothing is left to create, so any existing source's IDs are
								// reused and the submission is counted as existing. Example: an
								// existing user source has "mailbox", the request asks for mailbox
								// and site, and a site source is reused, which leaves sources
								// empty.
								if ( sources.isEmpty() )
								{
									if ( existingDataSource != null )
									{
										scopeDataSourceIds.add( existingDataSource.getId() );
										scopeDataSourceODataIds.add( existingDataSource.getODataId() );
									}
									dataSourcesExistCount.getAndIncrement();
								}
								else
								{
									DataSource dataSource = new DataSource();
									dataSource.setSourceType( dataSourceType );
									// The missing parts are joined with commas, for example
									// "mailbox,site", or just "site" when the mailbox already
									// exists.
									dataSource.setIncludedSources( String.join( ",", sources ) );

									if ( dataSourceType == DataSourceType.USER )
									{
										dataSource.setEmail( value );
										LOGGER.info( "Creating User Source for Custodian " + custodian.getId() + ": " + dataSource + " ..." );
										dataSource = purviewRestClient.createUserSourceForCustodian( purviewCaseId, custodian.getId(), dataSource );
									}
									else
									{
										Group group = new Group( value );
										dataSource.setGroup( group );
										LOGGER.info( "Creating Unified Group Source for Custodian " + custodian.getId() + ": " + dataSource );
										dataSource = purviewRestClient.createUnifiedGroupSourceForCustodian( purviewCaseId, custodian.getId(), dataSource );
										// The group is set again on the object returned by the
										// create call, so the entry stored under the value below
										// carries it.
										dataSource.setGroup( group );
									}

									scopeDataSourceIds.add( dataSource.getId() );
									scopeDataSourceODataIds.add( dataSource.getODataId() );
									// Stored under the value so later duplicates, including
									// generated team submissions, find it. When site was included,
									// it is also stored under the site URL, without replacing an
									// entry already there.
									existingDataSources.put( value, dataSource );
									dataSourcesAddedCount.getAndIncrement();

									if ( sources.contains( "site" ) )
									{
										String siteUrl = queryUserUnifiedSourceSiteUrl( dataSourceType, value );
										if ( siteUrl != null ) existingDataSources.putIfAbsent( siteUrl, dataSource );
									}
								}
							}
						}
						else if ( dataSourceType == DataSourceType.SITE )
						{
							// A SITE submission creates a new source only when nothing matches its
							// value or its normalized URL. Otherwise the matching source is
							// reused.
							if ( existingDataSource == null )
							{
								DataSource siteSource = new DataSource();
								siteSource.setSourceType( dataSourceType );
								siteSource.setSite( new Site() );
								siteSource.getSite().setWebUrl( value );

								LOGGER.info( "Creating Site Source for Custodian " + custodian.getId() + ": " + siteSource );
								siteSource = purviewRestClient.createSiteSourceForCustodian( purviewCaseId, custodian.getId(), siteSource );

								scopeDataSourceIds.add( siteSource.getId() );
								scopeDataSourceODataIds.add( siteSource.getODataId() );

								custodiansWithSiteSources.add( custodianEmail );
								existingDataSources.put( value, siteSource );
								dataSourcesAddedCount.getAndIncrement();
							}
							else
							{
								// The match can be a user or group source that was indexed under
								// its site URL. Its IDs are still reused, but a warning names the
								// actual source.
								if ( existingDataSource.getSourceType() != DataSourceType.SITE )
								{
									addWarning( iu.getFormattedString( "PurviewAddCustodialDataSourcesOperation.Warning.SiteSourceExistsAsOtherSource", value,
										existingDataSource.getSourceType().toLocalizedString(), existingDataSource.getDataSourceValue() ) );
								}

								scopeDataSourceIds.add( existingDataSource.getId() );
								scopeDataSourceODataIds.add( existingDataSource.getODataId() );
								dataSourcesExistCount.getAndIncrement();
							}
						}
					}
				}
				catch ( Exception e )
				{
					addWarning( iu.getFormattedString( "PurviewAddCustodialDataSourcesOperation.Warning.CannotProcessCustodialDataSource", value, ExceptionUtils.getExceptionPrintableMessage( e ) ) );
					failedToAddDataSourcesCount.getAndIncrement();
				}

				processedItems.getAndIncrement();
			}

			addExecutionLog( iu.getNumeralString( "PurviewAddCustodialDataSourcesOperation.Log.AddedCustodialDataSources", dataSourcesAddedCount.get() ) );
			if ( dataSourcesExistCount.get() > 0 ) addExecutionLog( iu.getNumeralString( "PurviewAddCustodialDataSourcesOperation.Log.SkippedExistingCustodialDataSources", dataSourcesExistCount.get() ) );
			if ( dataSourcesInvalidCount.get() > 0 ) addExecutionLog( iu.getNumeralString( "PurviewAddCustodialDataSourcesOperation.Log.SkippedInvalidCustodialDataSources", dataSourcesInvalidCount.get() ) );
			if ( failedToAddDataSourcesCount.get() > 0 ) addExecutionLog( iu.getNumeralString( "PurviewAddCustodialDataSourcesOperation.Log.FailedToAddCustodialDataSources", failedToAddDataSourcesCount.get() ) );

			// SET PROCESS RESULTS

			Set<String> scopeCustodianEmails = new HashSet<>( existingCustodians.keySet() );
			Set<String> scopeCustodianIds = existingCustodians.values().stream().map( MicrosoftGraphObject::getId ).collect( Collectors.toSet() );

			// Results are published under these four parameter names for later workflow steps.
			concatenateToCollectionJson( "{purview_custodian_ids}", scopeCustodianIds );
			concatenateToCollectionJson( "{purview_custodian_emails}", scopeCustodianEmails );
			concatenateToCollectionJson( "{purview_custodial_data_source_ids}", scopeDataSourceIds );
			concatenateToCollectionJson( "{purview_custodial_data_source_odata_ids}", scopeDataSourceODataIds );

			// SETTING USERS AND TEAMS MAPPING

			executionContext.getExecutionBuiltInParameters().put( trackParameter( new StaticParameter( "{purview_user_teams_json}", SerializationUtils.toJson( userToTeams, false ) ) ) );
		} );
	}

	/**
	 * Replaces the custodian email and the value with FormattingUtils.getNonEmptyTrimmedText of
	 * their current contents. Later checks still test for null and blank values.
	 */
	private void normalizeCustodialDataSourceSubmission( CustodialDataSourceSubmission custodialDataSourceSubmission )
	{
		custodialDataSourceSubmission.setCustodianEmail( FormattingUtils.getNonEmptyTrimmedText( custodialDataSourceSubmission.getCustodianEmail() ) );
		custodialDataSourceSubmission.setValue( FormattingUtils.getNonEmptyTrimmedText( custodialDataSourceSubmission.getValue() ) );
	}

	/**
	 * The site URL of an existing source: for a UNIFIED_GROUP source that includes site, the
	 * group's web URL, otherwise getSiteWebUrl. It is normalized, and null when neither is
	 * present.
	 */
	private String getUserUnifiedSourceWebUrl( DataSource dataSource )
	{
		String siteUrl = null;

		if ( dataSource.getIncludedSources() != null && dataSource.getIncludedSources().contains( "site" ) && dataSource.getSourceType() == DataSourceType.UNIFIED_GROUP && dataSource.getGroup() != null )
		{
			siteUrl = dataSource.getGroup().getWebUrl();
		}
		if ( siteUrl == null ) siteUrl = dataSource.getSiteWebUrl();

		return normalizeSiteUrl( siteUrl );
	}

	/**
	 * Only USER and UNIFIED_GROUP have a lookup, and other types give null. An exception is logged
	 * and also gives null, so callers treat a failed lookup as no site URL.
	 */
	private String queryUserUnifiedSourceSiteUrl( DataSourceType dataSourceType, String email )
	{
		String siteUrl = null;
		try
		{
			switch ( dataSourceType )
			{
				case USER:
					siteUrl = purviewRestClient.getUserPersonalSharePointSite( email );
					break;
				case UNIFIED_GROUP:
					siteUrl = purviewRestClient.getGroupPersonalSharePointSite( email );
					break;
			}
		}
		catch ( Exception e )
		{
			LOGGER.error( "Error getting " + dataSourceType + " source " + email + " SharePoint site URL", e );
		}

		return normalizeSiteUrl( siteUrl );
	}

	private String normalizeSiteUrl( String siteUrl )
	{
		if ( siteUrl != null )
		{
			siteUrl = siteUrl.trim();
			if ( siteUrl.endsWith( "/" ) ) siteUrl = siteUrl.substring( 0, siteUrl.length() - 1 );
			if ( siteUrl.isEmpty() ) siteUrl = null;
		}
		return siteUrl;
	}

	/**
	 * Tests the existing source's includedSources with substring contains, so that source must
	 * have a non-null includedSources. Example: existing "mailbox" with a request for both gives
	 * ["site"]. A null existing source gives every requested part, in the order mailbox, site.
	 */
	@NotNull
	private static List<String> getMissingIncludedSources( CustodialDataSourceSubmission custodialDataSourceSubmission, DataSource existingDataSource )
	{
		boolean mailboxSourceExists = false;
		boolean siteSourceExists = false;
		if ( existingDataSource != null )
		{
			if ( existingDataSource.getIncludedSources().contains( "mailbox" ) ) mailboxSourceExists = true;
			if ( existingDataSource.getIncludedSources().contains( "site" ) ) siteSourceExists = true;
		}

		List<String> sources = new ArrayList<>();
		if ( !mailboxSourceExists && custodialDataSourceSubmission.getIncludeMailbox() ) sources.add( "mailbox" );
		if ( !siteSourceExists && custodialDataSourceSubmission.getIncludeSite() ) sources.add( "site" );
		return sources;
	}

	/**
	 * In-stage progress is scaled by 1.5, so a stage spans 1.5 units. Stage 1 runs from 1/4 to
	 * 2.5/4, and stage 2.5 runs to 4/4. Example: stageId 1 with 30 of 60 custodians gives 0.5 ×
	 * 1.5 = 0.75, and (0.75 + 1) / 4 = 0.4375. A full last stage gives 1.0, which is capped at
	 * 0.9999 until FINISHED.
	 */
	@Override
	protected double getPercentageComplete()
	{
		double stageProgress = 0;
		if ( processedItems != null && stageItems > 0 )
		{
			stageProgress = (double) processedItems.get() / stageItems;
		}
		stageProgress = stageProgress * 1.5;

		double percentageComplete = 0;
		if ( stageCount > 0 )
		{
			percentageComplete = ( stageProgress + stageId ) / stageCount;
		}
		if ( executionState != ExecutionState.FINISHED ) percentageComplete = Math.min( percentageComplete, 0.9999 ); // <- Ensure that we do not show 100% complete before operation is in FINISHED state
		if ( executionState != ExecutionState.NOT_STARTED ) percentageComplete = Math.max( percentageComplete, 0.0001 ); // <- Ensure that we do not show 0% complete once operation is no longer in NOT_STARTED state

		return percentageComplete;
	}

	/**
	 * Builds text such as "43.75% / stage name / item count", leaving out the percentage when it
	 * is NaN and the stage name when it is empty.
	 */
	@Override
	public String getPrintablePercentageComplete()
	{
		String result = "";
		double percentageComplete = getNormalizedPercentageComplete();
		if ( !Double.isNaN( percentageComplete ) )
		{
			result = String.format( "%.2f%%", percentageComplete * 100 );
		}

		if ( stageName != null && !stageName.isEmpty() ) result += " / " + stageName;

		if ( stageItems > 0 )
		{
			if ( !result.isEmpty() ) result += " / ";
			// The exact comparison works because stageId is only assigned the literals 0, 1 and
			// 2.5. Stage 1 counts custodians, and the other counted stage counts data-source
			// submissions.
			if ( stageId == 1 )
			{
				result += iu.getNumeralString( "PurviewAddCustodialDataSourcesOperation.Progress.CustodianItemsProcessed", processedItems.get() );
			}
			else
			{
				result += iu.getNumeralString( "PurviewAddCustodialDataSourcesOperation.Progress.ItemsProcessed", processedItems.get() );
			}
		}

		return result;
	}
}
