// Replacement for the e-mail library's save options: the two formats this replacement writes, MIME
// (.eml, through Jakarta Mail) and Outlook Unicode .msg (through Apache POI's POIFS).
package com.aspose.email;

public class SaveOptions {
    enum Format { EML, MSG_UNICODE }

    private final Format format;

    private SaveOptions(Format format) {
        this.format = format;
    }

    public static SaveOptions getDefaultEml() {
        return new SaveOptions(Format.EML);
    }

    public static SaveOptions getDefaultMsgUnicode() {
        return new SaveOptions(Format.MSG_UNICODE);
    }

    Format getFormat() {
        return format;
    }
}
