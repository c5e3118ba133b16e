/*
 * Filters the case's email items by their sender and recipient addresses and tags the items that
 * pass. startTriggered evaluates the scope and then does all work on a background thread. That
 * thread searches the case, normalizes the configured address list, and tests each item's selected
 * From/To/Cc/Bcc addresses against the list in a parallel stream. It then applies the enabled
 * count rules and bulk-tags the surviving items. The worker writes stageId, stageItems and
 * stageTotalItems, and the progress methods read them; getPrintableSelect builds the readable
 * description of the filter written to the execution log.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.options.filteremails.AddressType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nuix.Address;
import nuix.BulkAnnotater;
import nuix.Communication;
import nuix.Item;

public class FilterEmailsOperationImplementation extends FilterEmailsOperation{
    /**
     * The logger is keyed to the parent FilterEmailsOperation class, so these messages appear
     * under the parent's name.
     */
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(FilterEmailsOperation.class);

    /**
     * Assigned only inside getPercentageComplete, and read by getPrintablePercentageComplete to
     * label the current stage.
     */
    private transient String stageName;
    // Stage 0 - Processing Items
    private transient long stageItems;
    /**
     * Stays zero until the search returns, so a progress query before then divides by zero: 0/0
     * gives NaN, which the printable method checks for.
     */
    private transient long stageTotalItems;
    /**
     * 0 while items are being tested (progress 0–90%), 1 while tags are assigned (fixed at 90%).
     */
    private transient int stageId;

    /**
     * Compiled only when addressType is DOMAIN_NAME, which is also the only case that calls
     * getAddressDomain.
     */
    private transient Pattern domainPattern;

    /**
     * Keys by display string, so an address that appears in several selected fields, such as the
     * same person in From and Cc, is stored and counted once; a later put replaces the earlier
     * entry.
     */
    private void addAddressesToDictionary(List<Address> addresses, Map<String,Address> dictionary){
        for(Address address : addresses){
            String key = address.toDisplayString();
            dictionary.put(key, address);
        }
    }

    private String getAddressDomain(String address){
        Matcher domainMatcher = domainPattern.matcher(address);
        if(domainMatcher.find()){
            return domainMatcher.group(1);
        }
        return "";
    }

    @Override
    public void startTriggered() throws Exception {
        // The scope is evaluated on the calling thread, before the worker starts, so a
        // ParameterException here propagates to the caller instead of into the worker's catch.
        scope = executionContext.evalParameters(scope, this);
        startTriggerThread = new Thread(() -> {
            try {
                executionContext.closeAllTabs();

                // Logged before normalization, so the log shows the address list as configured
                // rather than the deduplicated list.
                addExecutionLog(getPrintableSelect());
                addExecutionLog(iu.getFormattedString("FilterEmailsOperation.Log.ScopeQuery", scope));

                LOGGER.info("Searching for " + scope);

                Set<Item> items = executionContext.nuixCase.searchUnsorted(scope);
                // A concurrent set is needed because the parallel stream below adds matching items
                // from several threads at once.
                Set<Item> itemsToTag = ConcurrentHashMap.newKeySet();

                LOGGER.info(getOptionsPrintableText());

                // Set before processing so that progress queries have a denominator.
                stageTotalItems = items.size();
                LOGGER.info("Got " + stageTotalItems + " items");
                addExecutionLog(iu.getNumeralString("FilterEmailsOperation.Log.ScopeCount", stageTotalItems));

                // Second stage
                stageId = 0;
                // The pattern is compiled once here and shared by all parallel workers; Pattern is
                // thread-safe and each call creates its own Matcher.
                if(addressType == AddressType.DOMAIN_NAME){
                    String domainRegexString = "@([^@^ ^<^\\[^\\(^>^\\]^\\)]+)";
                    domainPattern = Pattern.compile(domainRegexString);
                }

                Set<String> lowerCaseAddressesList = new HashSet<>();
                
                LOGGER.debug("Normalizing addresses");
                // Each entry is lowercased and trimmed before parameter evaluation, and the
                // evaluated result is used as returned. If evaluation fails, a warning is added
                // and the lowercased, trimmed text is kept. Entries that end up empty are dropped,
                // and the HashSet removes duplicates.
                for(String s:addressesList){
                    String normalizedString = s.toLowerCase().trim();
                    try{
                        normalizedString = executionContext.evalParameters(normalizedString,this);
                    } catch(ParameterException e){
                        addWarning(e.getLocalizedMessage())
;                    }
                    if(normalizedString.length()>0){
                        lowerCaseAddressesList.add(normalizedString);
                        if(LOGGER.isDebugEnabled()){
                            LOGGER.debug("Normalized -"+s+"- to -"+normalizedString+"-");
                        }
                    }
                }

                // Replaces the configured list with the normalized set. HashSet iteration order
                // applies from here on, which also decides which list entry is found first when
                // several are contained in one address.
                addressesList = new ArrayList<String>(lowerCaseAddressesList);

                // Items that arrive after a stop request skip all work and are not counted in
                // stageItems; the state is forced to STOPPED.
                items.parallelStream().forEach(item -> {
                    if(executionState == ExecutionState.STOPPING || executionState == ExecutionState.STOPPED){
                        executionState = ExecutionState.STOPPED;
                        return;
                    }

                    if(LOGGER.isDebugEnabled()){
                        LOGGER.debug("---Processing item " + item.getGuid());
                    }

                    // The dictionary and the set of contained entries are rebuilt for each item,
                    // so counts never carry over between items.
                    Map<String,Address> addressDictionary = new Hashtable<>();
                    // Holds the distinct list entries that matched at least one address of this
                    // item; the contains-at-least rule counts these, not addresses.
                    Set<String> listItemsContained = new HashSet<>();
                    
                    Communication communication = item.getCommunication();
                    // Items without a communication are never tested or tagged, but they still
                    // count toward stageItems.
                    if(communication != null){
                        if(fieldFrom){
                            addAddressesToDictionary(communication.getFrom(),addressDictionary);
                        }
                        if(fieldTo){
                            addAddressesToDictionary(communication.getTo(),addressDictionary);
                        }
                        if(fieldCc){
                            addAddressesToDictionary(communication.getCc(),addressDictionary);
                        }
                        if(fieldBcc){
                            addAddressesToDictionary(communication.getBcc(),addressDictionary);
                        }
                        
                        int matches =0;
                        for(Address address : addressDictionary.values()){
                            if(LOGGER.isDebugEnabled()){
                                LOGGER.debug(" Testing address: " + address.toDisplayString());
                            }

                            // If getting the representation throws, it is only logged; the null
                            // then becomes "" and falls into the empty-address branch below.
                            String addressRepresentation = null;
                            try{
                                switch(addressType){
                                    case EMAIL_ADDRESS:
                                        addressRepresentation = address.getAddress();
                                        break;
                                    case DOMAIN_NAME:
                                        addressRepresentation = getAddressDomain(address.getAddress());
                                        break;
                                    case DISPLAY_NAME:
                                        addressRepresentation = address.getPersonal();
                                        break;
                                    case FULL_ADDRESS:
                                        addressRepresentation = address.toDisplayString();
                                        break;
                                }
                            }catch(Exception e){
                                if(LOGGER.isDebugEnabled()){
                                    LOGGER.debug("  Cannot get normalized address",e);
                                }
                            }
                            if(addressRepresentation==null){
                                addressRepresentation="";
                            }
                            // Lowercased so it can be compared with the lowercased list entries.
                            addressRepresentation = addressRepresentation.toLowerCase();

                            if(LOGGER.isDebugEnabled()){
                                LOGGER.debug("  Normalized address: "+ addressRepresentation);
                            }

                            boolean match = ! criteriaContains; // Default for criteriaDoesnNotContain is yes
                            // The test is substring containment, not equality: the entry
                            // "example.com" also matches "mail.example.com". In contains mode, the
                            // first contained entry ends the loop, so at most one entry per
                            // address is recorded.
                            if(addressRepresentation.length() !=0){
                                for(String listString : addressesList){
                                    if(criteriaContains){
                                        if(addressRepresentation.contains(listString)){
                                            match = true;
                                            listItemsContained.add(listString);
                                            if(LOGGER.isDebugEnabled()){
                                                LOGGER.debug("  Contains in " + listString + " -> match");
                                            }
                                            break;
                                        }
                                    }else{
                                        if(addressRepresentation.contains(listString)){
                                            if(LOGGER.isDebugEnabled()){
                                                LOGGER.debug("  Contains in " + listString + " -> NOT match");
                                            }
                                            match = false;
                                            break;
                                        }
                                    }
                                }
                            } else {
                                if(LOGGER.isDebugEnabled()){
                                    LOGGER.debug("  Address is empty");
                                }
                                if(listOrEmpty){
                                    if(criteriaContains){
                                        match = true;
                                        // The empty string is recorded as a contained entry, so an
                                        // empty address counts toward the contains-at-least total.
                                        listItemsContained.add("");
                                        if(LOGGER.isDebugEnabled()){
                                            LOGGER.debug("  Or is empty -> match");
                                        }
                                    } else {
                                        match = false;
                                        if(LOGGER.isDebugEnabled()){
                                            LOGGER.debug("  And is not empty -> NOT match");
                                        }
                                    }
                                }
                            }

                            if(match){
                                matches++;
                            }
                        }

                        if(LOGGER.isDebugEnabled()){
                            LOGGER.debug(" Matches: " + matches);
                        }

                        // Now test matching criteria
                        boolean matchInRage = true;

                        if(LOGGER.isDebugEnabled()){
                            LOGGER.debug(" Testing number of matches vs. requirements");
                        }

                        if(criteriaContains && ! criteriaContainsAny && listItemsContained.size()<criteriaContainsAtLeastValue){
                            matchInRage = false;
                            if(LOGGER.isDebugEnabled()){
                                LOGGER.debug("  Matches FAILED criteriaContainsAtLeastValue "+criteriaContainsAtLeastValue+" vs. obtained "+listItemsContained.size());
                            }
                        }

                        // An item with no addresses in the selected fields has 0 matches and a
                        // dictionary size of 0, so it passes this rule, as it also passes countNo
                        // and countAtMost.
                        if(countAll && matches != addressDictionary.size()){
                            matchInRage = false;
                            if(LOGGER.isDebugEnabled()){
                                LOGGER.debug("  Matches FAILED countAll "+addressDictionary.size());
                            }
                        }

                        if(countAtLeast && matches < countAtLeastValue){
                            matchInRage = false;
                            if(LOGGER.isDebugEnabled()){
                                LOGGER.debug("  Matches FAILED countAtLeast "+countAtLeastValue);
                            }
                        }

                        if(countExactly && matches != countExactlyValue){
                            matchInRage = false;
                            if(LOGGER.isDebugEnabled()){
                                LOGGER.debug("  Matches FAILED countExactly "+countExactlyValue);
                            }
                        }

                        if(countAtMost && matches > countAtMostValue){
                            matchInRage = false;
                            if(LOGGER.isDebugEnabled()){
                                LOGGER.debug("  Matches FAILED countAtMost "+countAtMostValue);
                            }
                        }

                        if(countNo && matches != 0){
                            matchInRage = false;
                            if(LOGGER.isDebugEnabled()){
                                LOGGER.debug("  Matches FAILED countNo");
                            }
                        }

                        if(matchInRage){
                            itemsToTag.add(item);
                        }

                        if(LOGGER.isDebugEnabled()){
                            LOGGER.debug(" Items to tag:" + itemsToTag.size());
                        }
                    }

                    stageItems++;
                });

                // The stop check is repeated after the stream so that a stop requested during
                // processing skips tagging entirely.
                if(executionState == ExecutionState.STOPPING || executionState == ExecutionState.STOPPED){
                    executionState = ExecutionState.STOPPED;
                    return;
                }

                //Third stage
                stageId = 1;
                addExecutionLog(iu.getFormattedString("FilterEmailsOperation.Log.ItemMatchingCriteria",itemsToTag.size()));

                    try {
                        // A failed evaluation leaves a warning and keeps the unevaluated tag name,
                        // which is still used for tagging.
                        tagPredefinedName = executionContext.evalParameters(tagPredefinedName, this);
                    } catch (ParameterException e) {
                        addWarning(e.getLocalizedMessage());
                    }

                // The annotater is only requested when at least one item passed the filter.
                if(itemsToTag.size()>0){
                    BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
                    if(LOGGER.isDebugEnabled()){
                        LOGGER.debug("Tagging " + itemsToTag.size() + " items with tag -" + tagPredefinedName + "-");
                    }
                    bulkAnnotater.addTag(tagPredefinedName, itemsToTag);
                }

                trackFinished();
            } catch (Throwable e) {
                LOGGER.error("Operation unchecked exception",e);
                exception = e;
                executionState = ExecutionState.ERROR;
            }
        });

        startTriggerThread.setName("Automate - Operation " + getOperationName());
        startTriggerThread.start();
    }

    @Override
    protected double getPercentageComplete() {
        // Example: in stage 0 with 450 of 1000 items processed, the value is 0.9 × 0.45 = 0.405. A
        // NaN here passes unchanged through the Math.min and Math.max clamps below.
        double stageProgress = ((double)stageItems)/stageTotalItems;
        double percentageComplete;

        if (stageId == 0) { // Progress 0% - 90%
            percentageComplete = 0.9 * stageProgress;
            stageName = iu.getString("FilterEmailsOperation.Stage.ProcessingItems");
        } else { // Progress 90% - 100%
            percentageComplete = 0.9;
            stageName = iu.getString("FilterEmailsOperation.Stage.AssigningTags");
        }

        // The value is capped at 0.9999 until FINISHED and raised to at least 0.0001 once started,
        // so a running operation shows neither 0.00% nor 100.00%.
        if (executionState != ExecutionState.FINISHED) { // Until finished it can aways be less than 100%
            percentageComplete = Math.min(percentageComplete, 0.9999);
        }

        if (executionState != ExecutionState.NOT_STARTED) { // a 0.01% minimum to show its (not 0,00)
            percentageComplete = Math.max(percentageComplete, 0.0001);
        }

        if (executionState != ExecutionState.FINISHED) { // Until finished it can aways be less than 100%
            percentageComplete = Math.min(percentageComplete, 0.9999);
        }

        if (executionState != ExecutionState.NOT_STARTED) { // a 0.01% minimum to show its (not 0,00)
            percentageComplete = Math.max(percentageComplete, 0.0001);
        }

        return percentageComplete;
    }

    @Override
    public String getPrintablePercentageComplete() {
        String result = "";
        double percentageComplete = getNormalizedPercentageComplete();

        if (!Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%",percentageComplete*100);
        }

        if (stageName != null && stageName.length() > 0) {
            if (result.length() > 0) {
                result += " / ";
            }
            result += stageName;
        }

        if (stageId == 0 && stageTotalItems > 0) { // Processing Items
            if (result.length() > 0) {
                result += " / ";
            }

            result += iu.getNumeralString("FilterEmailsOperation.Progress.ItemsProcessed", stageItems);
        }

        return result;
    }

    /**
     * Joins the enabled count rules with " and ", then adds the address kind, the selected fields,
     * the contains criterion, the address list and the optional empty-address clause.
     * getCountSingular and getFieldsSingular choose between the singular and plural texts.
     */
    private String getPrintableSelect(){
        List<String> countLogic = new ArrayList<>();

        if((countAll)){
            countLogic.add(iu.getString("FilterEmailsOperation.Count.All"));
        }

        if((countAtLeast)){
            countLogic.add(iu.getFormattedString("FilterEmailsOperation.Count.AtLeast",countAtLeastValue));
        }

        if((countExactly)){
            countLogic.add(iu.getFormattedString("FilterEmailsOperation.Count.Exactly",countExactlyValue));

        }

        if((countAtMost)){
            countLogic.add(iu.getFormattedString("FilterEmailsOperation.Count.AtMost",countAtMostValue));
        }

        if((countNo)){
            countLogic.add(iu.getString("FilterEmailsOperation.Count.No"));
        }

        String result = iu.getFormattedString("FilterEmailsOperation.Result.SelectEmailsWhere",String.join(" and ",countLogic));
        boolean countSingular = getCountSingular();

        if(countSingular){
            switch (addressType) {
                case EMAIL_ADDRESS:
                    result += " " + iu.getString("FilterEmailsOperation.Address.EmailAddress");
                    break;
                case DOMAIN_NAME:
                    result += " " + iu.getString("FilterEmailsOperation.Address.DomainName");
                    break;
                case DISPLAY_NAME:
                    result += " " + iu.getString("FilterEmailsOperation.Address.DisplayName");
                    break;
                case FULL_ADDRESS:
                    result += " " + iu.getString("FilterEmailsOperation.Address.FullAddress");
                    break;
            }
        } else {
            switch (addressType) {
                case EMAIL_ADDRESS:
                    result += " " + iu.getString("FilterEmailsOperation.Address.EmailAddresses");
                    break;
                case DOMAIN_NAME:
                    result += " " + iu.getString("FilterEmailsOperation.Address.DomainNames");
                    break;
                case DISPLAY_NAME:
                    result += " " + iu.getString("FilterEmailsOperation.Address.DisplayNames");
                    break;
                case FULL_ADDRESS:
                    result += " " + iu.getString("FilterEmailsOperation.Address.FullAddresses");
                    break;
            }
        }

        result += " " + iu.getString("FilterEmailsOperation.Result.FromThe");

        List<String> fieldsRepresentation = new ArrayList<>();

        if(fieldFrom){
            fieldsRepresentation.add(iu.getString("FilterEmailsOperation.Email.From"));
        }

        if(fieldTo){
            fieldsRepresentation.add(iu.getString("FilterEmailsOperation.Email.To"));
        }

        if(fieldCc){
            fieldsRepresentation.add(iu.getString("FilterEmailsOperation.Email.CC"));
        }

        if(fieldBcc){
            fieldsRepresentation.add(iu.getString("FilterEmailsOperation.Email.BCC"));
        }

        // Appended straight after the FromThe text, with no space added here.
        result += String.join(", ",fieldsRepresentation);

        boolean fieldsSingular = getFieldsSingular();

        if(fieldsSingular){
            result += " " + iu.getString("FilterEmailsOperation.Email.Field");
        }else{
            result += " " + iu.getString("FilterEmailsOperation.Email.Fields");
        }

        if(countSingular){
            if(criteriaContains){
                result += " " + iu.getString("FilterEmailsOperation.Printable.Contains");
                if(criteriaContainsAny){
                    result += " " + iu.getString("FilterEmailsOperation.Printable.AnyOf");
                } else {
                    result += " " + iu.getFormattedString("FilterEmailsOperation.Printable.AtLeast", criteriaContainsAtLeastValue);
                }
            } else {
                result += " " + iu.getString("FilterEmailsOperation.Printable.DoesNotContainAnyOf");
            }
        } else {
            if(criteriaContains){
                result += " " + iu.getString("FilterEmailsOperation.Printable.Contain");
                if(criteriaContainsAny){
                    result += " " + iu.getString("FilterEmailsOperation.Printable.AnyOf");
                } else {
                    result += " " + iu.getFormattedString("FilterEmailsOperation.Printable.AtLeast",criteriaContainsAtLeastValue);
                }
            } else {
                result += " " + iu.getString("FilterEmailsOperation.Printable.DoesNotContainAnyOf");
            }
        }

        // Uses addressesList as it is at call time; the call at the start of startTriggered sees
        // the list before normalization.
        result += " " + iu.getFormattedString("FilterEmailsOperation.Result.AddressList",String.join(", ",addressesList));

        // The suffix mirrors the empty-address handling above: "or is empty" for contains mode,
        // and "and is not empty" for does-not-contain mode.
        if(listOrEmpty){
            if(countSingular){
                if(criteriaContains){
                    result += " " + iu.getString("FilterEmailsOperation.Printable.OrIsEmpty");
                }else {
                    result += " " + iu.getString("FilterEmailsOperation.Printable.AndIsNotEmpty");
                }
            }else{
                if(criteriaContains){
                    result += " " + iu.getString("FilterEmailsOperation.Printable.OrAreEmpty");
                } else {
                    result += " " + iu.getString("FilterEmailsOperation.Printable.AndAreNotEmpty");
                }
            }
        }

        return result;
    }
}
