/*
 * Describes one workflow parameter: its name in braces, an optional declared type, validation
 * limits (regex, min/max, allowed values, file extensions and repositories), script settings and
 * display conditions. The FormField annotations make each field's visibility depend on
 * parameterType. When parameterType is null, getEffectiveParameterType infers the type from the
 * name's suffix or from a fixed list of numeric names, and the masking methods use that type.
 * Subclasses supply the raw value through getProtectedValue. getValue, getMaskedValue and the
 * getUserDisplayableValue variants add masking on top of it. checkIfValueIsValid checks a
 * candidate value against the regex under a time limit.
 */
package com.ralravia.automate.utils.workflow;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.exceptions.ParameterNotDefinedException;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.internal.formbuilder.ComparisonOperator;
import com.ralravia.automate.utils.models.internal.formbuilder.DynamicValuesType;
import com.ralravia.automate.utils.models.internal.formbuilder.FieldComponentType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.models.internal.formbuilder.SensitiveField;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.text.WordUtils;

public abstract class Parameter implements Serializable {
	/**
	 * Used only by checkIfValueIsValid, to log a regex that failed while matching.
	 */
	private final static transient LoggerWrapper LOGGER = LogManagerUtils.getLogger(Parameter.class);
	
	/**
	 * Replaces non-empty values of masked or protected parameters in getValue and getMaskedValue.
	 * getMaskedUserDisplayableValue returns it even when the display value is empty.
	 */
	public static String MASKED_VALUE = "**********";
	
	/**
	 * Exact names, braces included, that are typed INTEGER even though they lack the "_number}"
	 * suffix; isNumber checks this set.
	 */
	private static final Set<String> numberParameters = new HashSet<>(Arrays.asList("{local_worker_count}",
			"{local_worker_memory}",
			"{broker_worker_count}",
			"{job_worker_broker_port}",
			"{docid_start_numbering_at}",
			"{docid_digits}",
			"{docid_family_digits}",
			"{box_start_at}",
			"{box_cycle_from}",
			"{box_cycle_to}",
			"{folder_start_at}",
			"{folder_cycle_from}",
			"{folder_cycle_to}",
			"{page_start_at}",
			"{page_cycle_from}",
			"{page_cycle_to}"));
	
	public static final String USER_PRINTABLE_SUFFIX = "_userprintable";
	
	/**
	 * Stored with braces, e.g. "{case_date}". Every suffix test below and the friendly-name
	 * conversion assume that form, and a null name makes them throw NullPointerException.
	 */
	@FormField(order = 0)
	protected String name;
	
	/**
	 * Null means no declared type, and getEffectiveParameterType then infers one from the name.
	 * The form offers every type except MICROSOFT_USER_SERVICE, yet names ending
	 * "microsoft_user_service}" can still be inferred as PURVIEW_SERVICE.
	 */
	@FormField(order = 1, excludeValues= { "MICROSOFT_USER_SERVICE" })
	protected ParameterType parameterType;

	@FormField(required = false, visibleOn = {
			@OnField(
			name = "parameterType",
			value = { "TEXT", "SCRIPTED" }
			)
	})
	protected boolean multiValue;
	
	@FormField(required = false, visibleOn = {
			@OnField(
			name = "parameterType",
			value = { "SCRIPTED" }
			)
	})
	protected boolean useLibraryFile;
	
	/**
	 * Shown only when both conditions hold: the type is SCRIPTED and useLibraryFile is set. The
	 * input offers only LIBRARY_FILE parameters.
	 */
	@FormField(required = false, 
			componentType = FieldComponentType.PARAMETER_INPUT, 
			parameterType = "LIBRARY_FILE", 
			visibleOn = {
				@OnField(
					name = "parameterType",
					value = { "SCRIPTED" }
				),
				@OnField(
					name = "useLibraryFile"
				)
			}
	)
	protected String libraryFileId;
	
	@FormField(
			visibleOn = {
				@OnField(
					name = "parameterType",
					value = { "SCRIPTED" }
				),
				@OnField(
					name = "useLibraryFile",
					value = "false"
				)
			}
	)
	protected ScriptLanguage scriptLanguage;
	
	/**
	 * Shown and editable only for SCRIPTED parameters that do not use a library file. The pane
	 * takes its language from the scriptLanguage field.
	 */
	@FormField(required = false,
			visibleOn = {
				@OnField(
					name = "parameterType",
					value = { "SCRIPTED" }
				),
				@OnField(
					name = "useLibraryFile",
					value = "false"
				)
			},
			componentType = FieldComponentType.SCRIPT_PANE,
			scriptLanguageField = "scriptLanguage",
			enableOn = @OnField(
				name = "useLibraryFile",
				value = "false"
			)
	)
	@SensitiveField
	protected String scriptCode;
	
	/**
	 * Carries no FormField, so the form never edits it.
	 */
	protected String dataRepositoryId;
	
	@FormField
	protected String friendlyName;
	
	@FormField(componentType = FieldComponentType.TEXTAREA, rowSize = 2, required = false)
	protected String description;
	
	/**
	 * A null or blank regex turns off the check in checkIfValueIsValid. The field is hidden for
	 * the listed types.
	 */
	@FormField(required = false, label = "regexFilter",
			visibleOn = {
				@OnField(
					name = "parameterType",
					comparisonOperator = ComparisonOperator.NOT_EQUAL,
					value = {
						"SCRIPTED",
						"SERVER_FILE",
						"SERVER_FOLDER",
						"INTEGER",
						"DATE",
						"DATE_TIME",
						"TEXT_MASKED",
						"TEXT_PROTECTED"
					}
				)
			}
	)
	protected String regex;
	
	/**
	 * Kept as strings so one field can serve INTEGER, DATE and DATE_TIME. updateMinMax sets it
	 * together with max from a "min:max" string.
	 */
	@FormField(required = false,
			visibleOn = {
				@OnField(
					name = "parameterType",
					value = { "INTEGER", "DATE", "DATE_TIME" }
				)})
	protected String min;

	@FormField(required = false,
			visibleOn = {
				@OnField(
					name = "parameterType",
					value = { "INTEGER", "DATE", "DATE_TIME" }
				) })
	protected String max;

	@FormField(
			componentType = FieldComponentType.DROPDOWN_SELECTED_LIST,
			allowedValuesDynamicType = DynamicValuesType.PARAMETERS, required = false,
			visibleOn = {
				@OnField(
					name = "parameterType",
					value = { "SCRIPTED" }
				)
			}
	)
	protected Set<String> dependantParameters;
	
	@FormField(required = false,
		visibleOn = {
			@OnField(
				name = "parameterType",
				value = { "SERVER_FILE" }
			)
	})
	protected Set<String> allowedFileExtensions;
	
	@FormField(
			componentType = FieldComponentType.DROPDOWN_SELECTED_LIST,
			allowedValuesDynamicType = DynamicValuesType.IN_PLACE_DATA_REPOSITORIES, required = false,
			visibleOn = {
				@OnField(
					name = "parameterType",
					value = { "SERVER_FILE", "SERVER_FOLDER" }
				)
			}
	)
	protected Set<String> allowedDataRepositoryIds;
	
	/**
	 * Visible for the same types as allowedValues, which are matched according to this setting.
	 */
	@FormField(visibleOn = {
			@OnField(
				name = "parameterType",
				comparisonOperator = ComparisonOperator.NOT_EQUAL,
				value = {
					"TEXT_MASKED",
					"TEXT_PROTECTED",
					"SCRIPTED",
					"SERVER_FILE",
					"SERVER_FOLDER"
				}
			)
		}
	)
	protected ParameterValueMatchBy allowedValuesMatchBy;

	@FormField(required = false,
			visibleOn = {
				@OnField(
					name = "parameterType",
					comparisonOperator = ComparisonOperator.NOT_EQUAL,
					value = {
						"TEXT_MASKED",
						"TEXT_PROTECTED",
						"SCRIPTED",
						"SERVER_FILE",
						"SERVER_FOLDER"
					}
				)
			}
	)
	protected Set<String> allowedValues;

	@FormField(required = false)
	protected DisplayCondition displayCondition;

	@FormField(
			required = false,
			visibleOn = {
				@OnField(
					name = "parameterType",
					value = { "RELATIVITY_WORKSPACE", "RELATIVITY_MATTER", "RELATIVITY_DT_SEARCH", "RELATIVITY_WORKSPACE_FIELD", "RELATIVITY_VIEW", "RELATIVITY_FOLDER", "RELATIVITY_SAVED_SEARCH" }
				)
		}
	)
	protected RelativityCondition relativityCondition;
	
	/**
	 * Not a form field; it is set from outside with setUserDisplayableValue.
	 */
	protected String userDisplayableValue;
	
	private ParameterSource source;
	
	/**
	 * For example, "{db_password}" and "{key_protected}" are protected. Any value with such a name
	 * is masked even by getValue.
	 */
	private boolean isProtected() {
		return name.endsWith("_password}")
				|| name.endsWith("_protected}");
	}
	
	private boolean isMasked() {
		return name.endsWith("_masked}");
	}
	
	/**
	 * Uses the inferred type, so an unnamed suffix still counts when parameterType is null.
	 */
	public boolean isEffectiveTypeMaskedOrProtected() {
		return getEffectiveParameterType().equals(ParameterType.TEXT_MASKED) || getEffectiveParameterType().equals(ParameterType.TEXT_PROTECTED);
	}
	
	/**
	 * Retrieves user displayable value of parameter
	 * @param unmask if false, form builder masking will be applied
	 * @return value represented how it would been shown to user in job submission form
	 */
	public String getUserDisplayableValue(boolean unmask){
		if (unmask){
			return getUserDisplayableValue();
		} else {
			return getMaskedUserDisplayableValue();	
		}
	}
	
	/**
	 * Unlike getMaskedValue, this masks even an empty or null display value when the effective
	 * type is masked or protected.
	 */
	public String getMaskedUserDisplayableValue(){
		if (isEffectiveTypeMaskedOrProtected()) {
			return MASKED_VALUE;
		}
		else {
			return getUserDisplayableValue();
		}	
	}
	
	/**
	 * Retrieves user displayable value of parameter.
	 * @return value represented how it would been shown to user in job submission form
	 */
	public String getUserDisplayableValue(){
		return userDisplayableValue;
	}
		public void setUserDisplayableValue(final String userDisplayableValue){
		this.userDisplayableValue = userDisplayableValue;
	}
	
	/**
	 * An explicit type always wins. Otherwise the name tests run in the order below and the first
	 * match decides. For example, "{start_date}" gives DATE when parameterType is null, and TEXT
	 * when parameterType is TEXT. A name matching none of the tests is TEXT.
	 */
	public ParameterType getEffectiveParameterType() {
		// If the user defined this parameters type for us, use it
		if(parameterType != null) {
			return parameterType;
		}
		
		if (isProtected()) {
			return ParameterType.TEXT_PROTECTED;
		} else if (isMasked()) {
			return ParameterType.TEXT_MASKED;
		} else if (isLock()) {
			return ParameterType.LOCK;
		} else if (isNumber()) {
			return ParameterType.INTEGER;
		} else if (isBoolean()) {
			return ParameterType.BOOLEAN;
		} else if (isDate()) {
		    return ParameterType.DATE;
		} else if (isDateTime()) {
			return ParameterType.DATE_TIME;
		} else if (isDataSet()) {
			return ParameterType.DATA_SET;	
		} else if (isRelativityService()) {
			return ParameterType.RELATIVITY_SERVICE;
		} else if (isPurviewService()) {
			return ParameterType.PURVIEW_SERVICE;
		} else if (isLegalHold()) {
				return ParameterType.LEGAL_HOLD;
		} else if(isAzureStorageAccount()) {
				return ParameterType.AZURE_STORAGE_ACCOUNT;
		} else if (isFile()) {
			return ParameterType.LIBRARY_FILE;
		} else {
			return ParameterType.TEXT;
		}
	}
	
	public ParameterType getParameterType() {
		return parameterType;
	}

	public void setParameterType(ParameterType parameterType) {
		this.parameterType = parameterType;
	}
	
	/**
	 * For example, "{docid_digits}" is INTEGER because it is in the list; "{page_count_number}" is
	 * INTEGER because of its suffix.
	 */
	private boolean isNumber() {
		return name.endsWith("_number}") || numberParameters.contains(name);
	}
	
	private boolean isBoolean() {
	        return name.endsWith("_boolean}");
	}
	
	private boolean isDate() {
	        return name.endsWith("_date}");
	}
	
	private boolean isDateTime() {
		return name.endsWith("_datetime}");
	}

	private boolean isDataSet() {
		return name.endsWith("_dataset}");
	}

	private boolean isRelativityService() {
		return name.endsWith("_relativity_service}");
	}
	
	private boolean isPurviewService() {
		// These suffixes have no leading underscore, so the bare "{purview_service}" and
		// "{microsoft_user_service}" also match.
		return name.endsWith("purview_service}") || name.endsWith("microsoft_user_service}");
	}
	
	private boolean isLegalHold() {
		return name.endsWith("_legalhold}");
	}
	
	private boolean isAzureStorageAccount() {
		return name.endsWith("azure_storage_account}");
	}
	
	private boolean isFile() {
		return name.endsWith("_file}");
	}
	
	private boolean isLock() {
		return name.endsWith("_lock}");
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	/**
	 * For example, friendlyName "Case Date" with name "{case_date}" gives "Case Date /
	 * {case_date}". A null or empty friendlyName gives the name alone.
	 */
	public String getFriendlyNameAndName(){
		if(friendlyName == null || friendlyName.length() == 0){
			return name;
		}else{
			return friendlyName + " / " + name;
		}
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getRegex() {
		return regex;
	}

	public void setRegex(String regex) {
		this.regex = regex;
	}

	public Set<String> getAllowedValues() {
		return allowedValues;
	}

	public void setAllowedValues(Set<String> allowedValues) {
		this.allowedValues = allowedValues;
	}
	
	public String getValue(boolean unmask) throws ParameterException {
		if(unmask){
			return getValue();
		}else{
			return getMaskedValue();
		}
	}
	
	/**
	 * Builds on getValue, so values with protected names are already masked. This adds masking for
	 * an explicit or inferred TEXT_MASKED or TEXT_PROTECTED type. An empty value stays empty, so
	 * an unset value can still be told apart from a set one.
	 */
	public String getMaskedValue() throws ParameterException {
		String protectedValue = getValue();
		if((getEffectiveParameterType().equals(ParameterType.TEXT_PROTECTED) || getEffectiveParameterType().equals(ParameterType.TEXT_MASKED)) && protectedValue.length() > 0) {
			return MASKED_VALUE;
		}
		return protectedValue;
	}

	/**
	 * Masks using only the name-based protected test, so even getValue(true) hides "_password}"
	 * and "_protected}" values. Only getProtectedValue returns them as they are.
	 */
	public String getValue() throws ParameterException {
		String protectedValue = getProtectedValue();
		if (isProtected() && protectedValue.length() > 0) {
			return MASKED_VALUE;
		}
		return protectedValue;
	}

	/**
	 * Subclasses supply the raw value here; every value getter in this class derives its result
	 * from it.
	 */
	public abstract String getProtectedValue() throws ParameterNotDefinedException, ParameterException;

	// Add the ability to check a requested value for a parameter against its defined regex
	public void checkIfValueIsValid(String value, long timeoutMs) throws IllegalArgumentException {
		try {
			// There's no restriction to check against, we can move on
			if (regex == null || regex.trim().length() == 0) {
				return;
			}

			// The displayCondition hides it, we can move on
			if (displayCondition != null && !displayCondition.getDisplayable()) {
				return;
			}

			// This is just a separator
			if (parameterType != null && parameterType == ParameterType.SEPARATOR) {
				return;
			}

			if (value == null) {
				// Messages are sentence fragments such as "is null." and carry no parameter name.
				throw new IllegalArgumentException("is null.");
			}

			// Check if the given value matches the stored regex
			boolean matchesRegex = FormattingUtils.safeMatchesRegex(value, getRegex(), timeoutMs);

			if (!matchesRegex) {
				throw new IllegalArgumentException("does not match regex " + getRegex());
			}
		} catch (IllegalArgumentException e) {
			throw e;
		}
		catch (Exception e) {
			LOGGER.warn("Parameter " + name + " regex " + regex + " is invalid", e);
			throw new IllegalArgumentException("regex " + regex + " is invalid");
		}
	}
	
	public String getMin() {
		return min;
	}

	public void setMin(String min) {
		this.min = min;
	}

	public String getMax() {
		return max;
	}

	public void setMax(String max) {
		this.max = max;
	}
	
	/**
	 * The input is "min:max" and each part is handled on its own. A part that passes
	 * FormattingUtils.isInteger is stored, the literal "null" clears the bound, and anything else
	 * leaves the bound unchanged. String.split drops trailing empty strings, so "5:" gives one
	 * part and max stays untouched.
	 */
	public void updateMinMax(String update) {
		String[] split = update.split(":");
        
        String min = split[0];
        if (FormattingUtils.isInteger(min)) {
        	setMin(min);
        } else if (min.equals("null")) {
            setMin(null);
        }

        if (split.length > 1) {
            String max = split[1];
            if (FormattingUtils.isInteger(max)) {
                setMax(max);
            } else if (max.equals("null")) {
                setMax(null);
            }
        }
	}

	/**
	 * Never returns null: on first call it creates a default condition and stores it in the field.
	 */
	public DisplayCondition getDisplayCondition() {
		if(displayCondition == null){
			displayCondition = new DisplayCondition();
		}
		return displayCondition;
	}

	public void setDisplayCondition(DisplayCondition displayCondition) {
		this.displayCondition = displayCondition;
	}
	
	public RelativityCondition getRelativityCondition() {
		if (relativityCondition == null) {
			relativityCondition = new RelativityCondition();
		}
		return relativityCondition;
	}

	public void setRelativityCondition(RelativityCondition relativityCondition) {
		this.relativityCondition = relativityCondition;
	}

	/**
	 * Creates and stores an empty insertion-ordered set on first call, so callers can add to the
	 * returned set directly.
	 */
	public Set<String> getDependantParameters() {
		if (dependantParameters == null) {
			dependantParameters = new LinkedHashSet<>();
		}
		return dependantParameters;
	}

	public void setDependantParameters(Set<String> dependantParameters) {
		this.dependantParameters = dependantParameters;
	}

	public ScriptLanguage getScriptLanguage() {
		return scriptLanguage;
	}

	public void setScriptLanguage(ScriptLanguage scriptLanguage) {
		this.scriptLanguage = scriptLanguage;
	}

	public String getScriptCode() {
		return scriptCode;
	}

	public void setScriptCode(String scriptCode) {
		this.scriptCode = scriptCode;
	}

	public boolean getMultiValue() {
		return multiValue;
	}

	public void setMultiValue(boolean multiValue) {
		this.multiValue = multiValue;
	}

	public boolean isUseLibraryFile() {
		return useLibraryFile;
	}

	public void setUseLibraryFile(boolean useLibraryFile) {
		this.useLibraryFile = useLibraryFile;
	}

	public String getLibraryFileId() {
		return libraryFileId;
	}

	public void setLibraryFileId(String libraryFileId) {
		this.libraryFileId = libraryFileId;
	}

	public String getDataRepositoryId() {
		return dataRepositoryId;
	}

	public void setDataRepositoryId(String dataRepositoryId) {
		this.dataRepositoryId = dataRepositoryId;
	}

	public Set<String> getAllowedFileExtensions() {
		return allowedFileExtensions;
	}

	public void setAllowedFileExtensions(Set<String> allowedFileExtensions) {
		this.allowedFileExtensions = allowedFileExtensions;
	}

	public Set<String> getAllowedDataRepositoryIds() {
		return allowedDataRepositoryIds;
	}

	public void setAllowedDataRepositoryIds(Set<String> allowedDataRepositoryIds) {
		this.allowedDataRepositoryIds = allowedDataRepositoryIds;
	}

	public ParameterValueMatchBy getAllowedValuesMatchBy() {
		return allowedValuesMatchBy;
	}

	public void setAllowedValuesMatchBy(ParameterValueMatchBy allowedValuesMatchBy) {
		this.allowedValuesMatchBy = allowedValuesMatchBy;
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	public void setFriendlyName(String friendlyName) {
		this.friendlyName = friendlyName;
	}
	
	/**
	 * For example, "{case_name_masked}" becomes "case_name_masked}", then "case_name}", then "case
	 * name", and finally "Case Name". Only the "_masked" and "_protected" suffixes are dropped, so
	 * "{db_password}" gives "Db Password". capitalizeFully also lowercases the other letters, so
	 * "{API_key}" gives "Api Key".
	 */
	public void setFriendlyNameFromName(){
		friendlyName = name.replace("{","");
		friendlyName = friendlyName.replace("_masked}", "}");
		friendlyName = friendlyName.replace("_protected}", "}");
		friendlyName = friendlyName.replace("}","");
		friendlyName = friendlyName.replace("_"," ");
		friendlyName = WordUtils.capitalizeFully(friendlyName);
	}
	
	/**
	 * Same steps as setFriendlyNameFromName, but it returns the result for any name instead of
	 * storing it.
	 */
	public static String getFriendlyNameFromName(String name){
		String friendlyName = name.replace("{","");
		friendlyName = friendlyName.replace("_masked}", "}");
		friendlyName = friendlyName.replace("_protected}", "}");
		friendlyName = friendlyName.replace("}","");
		friendlyName = friendlyName.replace("_"," ");
		friendlyName = WordUtils.capitalizeFully(friendlyName);
		
		return friendlyName;
	}

	public ParameterSource getSource() {
		return source;
	}

	public void setSource(ParameterSource source) {
		this.source = source;
	}
}
