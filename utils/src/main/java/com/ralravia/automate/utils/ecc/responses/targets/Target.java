/*
 * Models a filterable ECC target record with a description, an owning custodian id, the computer's
 * name and GUID, and a list of inputs. It reports the type name "target" to its FilterableEcc
 * parent. Apart from inputs, every JSON key is taken from its field name.
 */
package com.ralravia.automate.utils.ecc.responses.targets;

import com.google.gson.annotations.SerializedName;
import com.ralravia.automate.utils.ecc.internal.FilterableEcc;

import java.util.List;

public class Target extends FilterableEcc {
    private String description;
    /**
     * Boxed, so a response without custodianId leaves null here rather than 0.
     */
    private Integer custodianId;
    private String computerName;
    private String computerGUID;

    /**
     * Unlike the other fields, this key is capitalised as "Inputs"; Gson uses this name whatever
     * naming policy is set.
     */
    @SerializedName("Inputs")
    private List<Inputs> inputs;

    @Override
    public String getTypeName(){
        return "target";
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<Inputs> getInputs() { return inputs; }

    public void setInputs(List<Inputs> inputs) { this.inputs = inputs; }

    public Integer getCustodianId() {
        return custodianId;
    }

    public void setCustodianId(Integer custodianId) {
        this.custodianId = custodianId;
    }

    public String getComputerName() {
        return computerName;
    }

    public void setComputerName(String computerName) {
        this.computerName = computerName;
    }

    public String getComputerGUID() {
        return computerGUID;
    }

    public void setComputerGUID(String computerGUID) {
        this.computerGUID = computerGUID;
    }
}
