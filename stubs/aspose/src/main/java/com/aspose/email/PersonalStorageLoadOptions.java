// Stand-in for the e-mail library's .pst load options (see PersonalStorage): plain settings.
package com.aspose.email;

public class PersonalStorageLoadOptions {
    private boolean leaveStreamOpen;
    private boolean writable;

    public void setLeaveStreamOpen(boolean leaveStreamOpen) {
        this.leaveStreamOpen = leaveStreamOpen;
    }

    public void setWritable(boolean writable) {
        this.writable = writable;
    }
}
