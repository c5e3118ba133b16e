/*
 * Identifies a licensable module by module type, worker class and edition. The three enums provide
 * its ordering, display text and short code. equals and hashCode use module type and edition only.
 */
package com.ralravia.automate.utils.licence;

import com.ralravia.automate.utils.licence.services.Edition;

import org.jetbrains.annotations.NotNull;

public class Module implements Comparable{
    private ModuleType moduleType;
    private Edition edition;
    private WorkerClass workerClass;


    public Module(ModuleType moduleType, WorkerClass workerClass, Edition edition) {
        this.moduleType = moduleType;
        this.edition = edition;
        this.workerClass = workerClass;
    }

    public ModuleType getModuleType() {
        return moduleType;
    }

    public Edition getEdition() {
        return edition;
    }

    public WorkerClass getWorkerClass() {
        return workerClass;
    }

    /**
     * Returns -1 for null or another class. Otherwise it builds a weighted sum of the enum
     * comparisons: type 0, worker class 1 and edition -2 give (0*10+1)*10-2 = 8.
     */
    public int compareTo(@NotNull Object obj) {
        if(obj==this) return 0;
        if(obj==null || obj.getClass()!=this.getClass()) return -1;
        Module m = (Module) obj;

        int code = moduleType.compareTo(m.moduleType);
        code=code*10+workerClass.compareTo(m.workerClass);
        code=code*10+edition.compareTo(m.edition);
        return code;
    }


    @Override
    public boolean equals(Object obj) {
        if(obj==this) return true;
        if(obj==null || obj.getClass()!=this.getClass()) return false;
        Module m = (Module) obj;

        return moduleType==m.moduleType && edition==m.edition;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 7;
        result = prime * result + ((moduleType == null) ? 0 : moduleType.hashCode());
        result = prime * result + ((edition == null) ? 0 : edition.hashCode());
        return result;
    }

    public String toString(){
        // The worker class is left out of the text when it is ANY.
        if(workerClass.equals(WorkerClass.ANY)){
            return moduleType+" "+edition;
        }
        return moduleType+" "+workerClass+" "+edition;
    }

    /**
     * Concatenates the first character of each of the three enum constant names, giving the
     * three-character code that Licence.addModule stores.
     */
    public String getCode(){
        return moduleType.name().substring(0,1)+workerClass.name().substring(0,1)+edition.name().substring(0,1);
    }
}
