/*
 * Holds one licence record (identity, validity dates, environment, editions, explicitly granted
 * module names, Nuix and third-party licence entries, signatures and organization data) and
 * renders it as tab-separated validation text. toValidationString emits the single legacy edition
 * and the cache validity date, while toValidationStringV2 emits the comma-joined edition set and
 * slash-joined licence entries instead. Module checks go through getAllModules, which merges each
 * edition's implicit modules with the resolvable explicit names and keeps the result;
 * assertModuleLicensed turns a missing module into a ModuleNotLicensedException.
 */
package com.ralravia.automate.utils.licence.services;

import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.licence.exceptions.ModuleNotLicensedException;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class LicenceInfo implements Serializable, Cloneable{
	private static final transient LoggerWrapper LOGGER = LogManagerUtils.getLogger(LicenceInfo.class);
	private transient InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
	private String id;
	private String name;
	private String description;
	private boolean enabled;
	
	/**
	 * Nullable epoch-style values; a null date is appended as the text "null" by StringBuilder, so
	 * it still occupies its tab-separated slot.
	 */
	private Long startDate;
	private Long endDate;
	
	private Long cacheValidityDate;
	
	private Environment environment;
	
	/**
	 * Legacy single edition, still read by toValidationString and used by getEditions when
	 * editions is null.
	 */
	@Deprecated
	private Edition edition;
	
	private Set<Edition> editions;
	
	private Set<String> modules;  //aliases of ModuleType
	private Set<NuixLicense> nuixLicenses;
	private Set<ThirdPartyLicense> thirdPartyLicenses;
	private String signature;
	private String signatureV2;
	private String organizationId;
	private String organizationName;
	private Map<String,Object> properties;
	private boolean offline;

	/**
	 * Lazily built cache of effective modules; the first getAllModules call fills it and later
	 * calls return the same instance.
	 */
	private TreeSet<ModuleType> allModules;
	
	
	@Override
	public LicenceInfo clone(){
		LicenceInfo clonedObject = null;
        try {
            // call clone in Object.
        	clonedObject = (LicenceInfo) super.clone();
        } catch(CloneNotSupportedException e) {
           return clonedObject;
        }
        
        clonedObject.modules = new TreeSet<String>();
        if(modules != null) {
        	clonedObject.modules.addAll(modules);
        }
        
        clonedObject.nuixLicenses = new TreeSet<NuixLicense>();
        if(nuixLicenses != null) {
        	clonedObject.nuixLicenses.addAll(nuixLicenses);
        }
        
        clonedObject.thirdPartyLicenses = new TreeSet<ThirdPartyLicense>();
        if(thirdPartyLicenses != null) {
        	clonedObject.thirdPartyLicenses.addAll(thirdPartyLicenses);	
        }
        
        return clonedObject;
	}
	
	public String getId() {
		return id;
	}



	public void setId(String id) {
		this.id = id;
	}



	public String getDescription() {
		return description;
	}



	public void setDescription(String description) {
		this.description = description;
	}



	/**
	 * Fields are written in a fixed order, each followed by a tab; environment and edition must be
	 * non-null because name() is called on them.
	 */
	public String toValidationString(){
		final StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(this.id);stringBuilder.append("\t");
		stringBuilder.append(this.name);stringBuilder.append("\t");
		stringBuilder.append(this.description);stringBuilder.append("\t");
		stringBuilder.append(this.enabled);stringBuilder.append("\t");
		stringBuilder.append(this.startDate);stringBuilder.append("\t");
		stringBuilder.append(this.endDate);stringBuilder.append("\t");
		stringBuilder.append(this.cacheValidityDate);stringBuilder.append("\t");
		stringBuilder.append(this.environment.name());stringBuilder.append("\t");
		
		// With editions {X, Y} the check passes because size is 2; with editions {Y} while edition
		// is X it throws, so a single stored edition must match the legacy field.
		if(editions != null && editions.size()== 1 && editions.stream().iterator().next() != edition){
			throw new IllegalStateException("Invalid license");
		}
		
		stringBuilder.append(this.edition.name());stringBuilder.append("\t");
		// Collecting into a TreeSet sorts the names, so the text doesn't depend on the stored
		// set's iteration order; it prints as "[a, b]".
		TreeSet<String> modulesText = new TreeSet<String>(); 
		if(modules != null){
			for(String moduleType : modules){
				modulesText.add(moduleType);stringBuilder.append("\t");
			}
		}
		stringBuilder.append(modulesText);
		
		TreeSet<String> nuixLicensesText = new TreeSet<String>();
		if(nuixLicenses != null){
			for(NuixLicense nuixLicense : nuixLicenses){
				modulesText.add(nuixLicense.getSysId() + nuixLicense.getWorkerClass().name() +   nuixLicense.getWorkerCount());stringBuilder.append("\t");
			}
		}
		stringBuilder.append(nuixLicensesText);
		
		// This block is appended only when at least one third-party licence exists, so an empty or
		// null set adds nothing here.
		if(thirdPartyLicenses != null && thirdPartyLicenses.size() > 0){
			TreeSet<String> thirdPartyLicensesText = new TreeSet<String>();
			for(ThirdPartyLicense thirdPartyLicense:thirdPartyLicenses){
				thirdPartyLicensesText.add(thirdPartyLicense.getId() + thirdPartyLicense.getThirdPartyProduct() + thirdPartyLicense.getCount());thirdPartyLicensesText.add("\t");
			}
			stringBuilder.append(thirdPartyLicensesText);
		}

		return stringBuilder.toString();
	}

	/**
	 * Same leading fields as toValidationString minus cacheValidityDate; editions come from
	 * getEditions, so a record with only the legacy edition still yields one edition name.
	 */
	public String toValidationStringV2(){
		final StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(this.id);stringBuilder.append("\t");
		stringBuilder.append(this.name);stringBuilder.append("\t");
		stringBuilder.append(this.description);stringBuilder.append("\t");
		stringBuilder.append(this.enabled);stringBuilder.append("\t");
		stringBuilder.append(this.startDate);stringBuilder.append("\t");
		stringBuilder.append(this.endDate);stringBuilder.append("\t");
		stringBuilder.append(this.environment.name());stringBuilder.append("\t");
		
		// Same consistency rule as in toValidationString: a one-element editions set must hold
		// exactly the legacy edition.
		if(editions != null && editions.size()== 1 && editions.stream().iterator().next() != edition){
			throw new IllegalStateException("Invalid license");
		}

		// Names follow the iteration order of the set returned by getEditions.
		List<String> editionNames = new ArrayList<>();
		for( Edition editionI : getEditions()){
			editionNames.add(editionI.name());
		}
		stringBuilder.append(String.join(",", editionNames));stringBuilder.append("\t");
		
		TreeSet<String> modulesText = new TreeSet<String>(); 
		if(modules != null){
			for(String moduleType : modules){
				modulesText.add(moduleType);stringBuilder.append("\t");
			}
		}
		stringBuilder.append(modulesText);
		
		TreeSet<String> nuixLicensesText = new TreeSet<String>();
		if(nuixLicenses != null){
			for(NuixLicense nuixLicense : nuixLicenses){
				// For sysId "A", worker class W and count 4 this adds "A/W/4"; sorting keeps the
				// entry order stable.
				nuixLicensesText.add(nuixLicense.getSysId() + "/" + nuixLicense.getWorkerClass().name() +  "/" +  nuixLicense.getWorkerCount());
			}
		}
		stringBuilder.append(nuixLicensesText);
		
		TreeSet<String> thirdPartyLicensesText = new TreeSet<String>();
		// Unlike toValidationString, the bracketed list is always appended, printing "[]" when
		// there are no third-party licences.
		if(thirdPartyLicenses != null && thirdPartyLicenses.size() > 0){
			for(ThirdPartyLicense thirdPartyLicense:thirdPartyLicenses){
				thirdPartyLicensesText.add(thirdPartyLicense.getId() + "/" + thirdPartyLicense.getThirdPartyProduct() + "/" + thirdPartyLicense.getCount());
			}
		}

		stringBuilder.append(thirdPartyLicensesText);
		return stringBuilder.toString();
	}
	public Long getStartDate() {
		return startDate;
	}



	public void setStartDate(Long startDate) {
		this.startDate = startDate;
	}



	public Long getEndDate() {
		return endDate;
	}



	public void setEndDate(Long endDate) {
		this.endDate = endDate;
	}



	public Environment getEnvironment() {
		return environment;
	}



	public void setEnvironment(Environment environment) {
		this.environment = environment;
	}



	public Edition getEdition() {
		return edition;
	}



	public void setEdition(Edition edition) {
		this.edition = edition;
	}


	/**
	 * When editions is null a fresh one-element HashSet holding the legacy edition is returned
	 * each time, so changes to it are not kept; it holds null if edition is also null.
	 */
	public Set<Edition> getEditions() {
		if(editions == null) {
			Set<Edition> mainEdition = new HashSet<>();
			
			mainEdition.add(edition);
			return mainEdition;
		}
		return editions;
	}



	public void setEditions(Set<Edition> editions) {
		this.editions = editions;
	}



	public Set<String> getModules() {
		return modules;
	}



	public void setModules(Set<String> modules) {
		this.modules = modules;
	}



	public Set<NuixLicense> getNuixLicenses() {
		return nuixLicenses;
	}



	public void setNuixLicenses(Set<NuixLicense> nuixLicenses) {
		this.nuixLicenses = nuixLicenses;
	}



	public boolean getEnabled() {
		return enabled;
	}



	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}



	public String getSignature() {
		return signature;
	}



	public void setSignature(String signature) {
		this.signature = signature;
	}



	public String getName() {
		return name;
	}



	public void setName(String name) {
		this.name = name;
	}



	public Long getCacheValidityDate() {
		return cacheValidityDate;
	}



	public void setCacheValidityDate(Long cacheValidityDate) {
		this.cacheValidityDate = cacheValidityDate;
	}



	public String getOrganizationId() {
		return organizationId;
	}



	public void setOrganizationId(String organizationId) {
		this.organizationId = organizationId;
	}



	public String getOrganizationName() {
		return organizationName;
	}



	public void setOrganizationName(String organizationName) {
		this.organizationName = organizationName;
	}



	public boolean getOffline() {
		return offline;
	}



	public void setOffline(boolean offline) {
		this.offline = offline;
	}



	public Map<String, Object> getProperties() {
		return properties;
	}



	public void setProperties(Map<String, Object> properties) {
		this.properties = properties;
	}



	public Set<ThirdPartyLicense> getThirdPartyLicenses() {
		return thirdPartyLicenses;
	}



	public void setThirdPartyLicenses(Set<ThirdPartyLicense> thirdPartyLicenses) {
		this.thirdPartyLicenses = thirdPartyLicenses;
	}

	public String getSignatureV2() {
		return signatureV2;
	}

	public void setSignatureV2(String signatureV2) {
		this.signatureV2 = signatureV2;
	}

	/**
	 * Copies only id, name, description and enabled; every other field keeps its default of null
	 * or false, so either validation string would fail on the null environment.
	 */
	public LicenceInfo cloneLimited(){
		LicenceInfo limited = new LicenceInfo();
		
		limited.id = this.id;
		limited.name = this.name;
		limited.description = this.description;
		limited.enabled = this.enabled;
		return limited;
	}
	
	/**
	 * Membership test against the cached effective module set built by getAllModules.
	 */
	public boolean getModuleLicensed(ModuleType requiredModule) {
		return getAllModules().contains(requiredModule);
	}
	
	/**
	 * Effective modules are the union of every edition's implicit modules and each explicit name
	 * that ModuleType.getEnum resolves, sorted by the TreeSet.
	 */
	public Set<ModuleType> getAllModules() {
		if(allModules != null) {
			return allModules;
		}
		allModules = new TreeSet<ModuleType>();
		
		for(Edition editionI : getEditions()) {
			allModules.addAll(editionI.getImplicitModules());
		}
		
		if(modules != null){
			for(final String explicitModuleName:modules) {
				try {
					final ModuleType explicitModule = ModuleType.getEnum(explicitModuleName);
					allModules.add(explicitModule);
				}catch(Exception e){} // unknown module names are ignored
			}
		}
		
		// SEMANTIC is licensed only through one of its sub-modules
		allModules.remove(ModuleType.SEMANTIC);
		// Example: an edition granting SEMANTIC with no sub-module ends without SEMANTIC, while an
		// explicit SEMANTIC_TRANSCRIPTION alone brings SEMANTIC back in.
		if(allModules.contains(ModuleType.SEMANTIC_TEXT_SEARCH) 
				|| allModules.contains(ModuleType.SEMANTIC_IMAGE_SEARCH) 
				|| allModules.contains(ModuleType.SEMANTIC_FACE_VECTORIZATION) 
				|| allModules.contains(ModuleType.SEMANTIC_TRANSCRIPTION)) {	
			allModules.add(ModuleType.SEMANTIC);
		}
		
		return allModules;
	}
	
	/**
	 * Uses the same cached set as getModuleLicensed and throws rather than returning false.
	 */
	public void assertModuleLicensed(ModuleType requiredModule){
		if(!getModuleLicensed(requiredModule)){
			throw new ModuleNotLicensedException(requiredModule);
		}
	}
	
}
