/*
 * Holds one licence's id, validity dates, comma-separated module codes, system ids, signatures and
 * extra info. Instances are read and written as XML. Modules are added as codes built by
 * Module.getCode. The text renderings are a localized display form and a fixed validation string
 * whose system-id order the caller chooses.
 */
package com.ralravia.automate.utils.licence;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Describes one licence
 */

@XmlRootElement
public class Licence implements Serializable, Cloneable {
    private static final transient LoggerWrapper LOGGER = LogManagerUtils.getLogger(Licence.class);
    private transient InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    /**
     * Id of Licence
     */
    @XmlElement
    public String id = null;

    /**
     * Validity start date
     */
    @XmlElement
    public Date startDate = null;

    /**
     * Validity end date
     */
    @XmlElement
    public Date endDate = null;

    /**
     * Comma-separated codes of all available modules
     */
    @XmlElement
    private String software = null;

    /**
     * List of sysIds
     */
    @XmlElement
    public Set<String> sysId = null;

    @XmlElement
    public String signature = null;

    @XmlElement
    public String signatureV2 = null;

    @XmlElement
    public String licenseInfo = null;

    /**
     * Gives the clone its own TreeSet of system ids, sorted and empty when the source has none.
     * Other fields are shared with the original, including the mutable Date objects.
     */
    @Override
    public Licence clone() throws CloneNotSupportedException {
        Licence clonedObject = (Licence) super.clone();
        clonedObject.sysId = new TreeSet<>();
        if(sysId!=null) clonedObject.sysId.addAll(this.sysId);
        return clonedObject;
    }


    public void setLegacySoftware(String software) {
        this.software = software;
    }

    /**
     * Appends the module's code with a comma separator: from null, adding codes "ABC" then "DEF"
     * gives "ABC,DEF". Duplicates are not checked.
     */
    public void addModule(Module m){
        if(software==null) software="";
        if(software.length()>0) software+=",";
        software+=m.getCode();
    }

    public String getSoftware() {
        return software;
    }

    /**
     * Splits the software string on commas into a set, so repeated codes collapse. An empty string
     * yields a set holding "", and null yields an empty set.
     */
    @JsonIgnore
    public Set<String> getSoftwareModuleCodes() {
        Set<String> licenceProducts = new HashSet<>();
        if(software==null) return licenceProducts;

        licenceProducts.addAll(Arrays.asList(software.split(",")));

        return licenceProducts;
    }
    @JsonIgnore
    public String getSysIdRepresentation(boolean sorted) {
        if(sorted){
            List<String> sortedSysIds = new ArrayList<>();
            if(sysId != null)
                sortedSysIds.addAll(sysId);
            sortedSysIds.sort(String::compareTo);
            return String.join(",", sortedSysIds);
        }
        else return (sysId!=null)?String.join(",", sysId):"";
    }

    public String toString() {
        return this.toFormattedString();
    }
    public String toFormattedString() {
        // Uses localized message patterns. The modules line is omitted when software is null, and
        // system ids are always sorted here.
        return iu.getFormattedString("Licence.Format.NameAndValidityPeriod", this.id,this.startDate,this.endDate)+"\n"+
                (this.software!=null?iu.getFormattedString("Licence.Format.Modules",this.software)+"\n":"")+
                iu.getFormattedString("Licence.Format.Id",getSysIdRepresentation(true));
    }

    public String toValidationString(boolean sorted){
        // Dates are formatted as yyyy-MM-dd in UTC, so the string does not depend on the JVM's
        // default time zone.
        SimpleDateFormat utcDateFormatter = new SimpleDateFormat("yyyy-MM-dd");
        utcDateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        String representation = "ID: "+this.id+", ";
        representation+="Start Date: "+utcDateFormatter.format(this.startDate)+", ";
        representation+="Expiry Date: "+utcDateFormatter.format(this.endDate)+" ,";
        representation+="Software: "+this.software+", ";
        representation+=getSysIdRepresentation(sorted);
        return representation;
    }
}
