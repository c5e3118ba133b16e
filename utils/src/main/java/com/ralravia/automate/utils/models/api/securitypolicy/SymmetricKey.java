/*
 * Serializable holder of three strings, an id, a key and an IV seed, each with a plain getter and
 * setter. The class does no encoding, decoding or validation: each value is returned exactly as it
 * was set, and all three start as null.
 */
package com.ralravia.automate.utils.models.api.securitypolicy;

@SuppressWarnings({"unused", "WeakerAccess"})
public class SymmetricKey implements java.io.Serializable {

    @io.swagger.v3.oas.annotations.media.Schema(
            description = "ID",
            example = "AQAAANCMnd8BFdERjHoAwE/Cl+sBAAAAtSgWLWN8U02fPfE7xSe+wAAAAAACAAAAAAAQZgAAAAEAACAAAADd" +
                    "inxpTNV3/GpstfK1EFZpIV/Bi9MdJEegzc9Ssbs7QQAAAAAOgAAAAAIAACAAAACiha4GNdfUwNsxBoPtfD6rlC" +
                    "B1ro6KVLt7umf5mJToFTAAAACFeutHkrJYenTqrnOytHfVbSnxbJ19wWAm734nBF17VBjiRh+CkkvtWNGDrGjrib" +
                    "9AAAAA346/WrXe8bF3mQZACfLylNsJ+RsQ3Opepda5JzHkHUTuMZ6leIiHLeLgf5cd70mc0ibit05QgTq6e0X+KH" +
                    "NMJg=="
    )
    private String id;

    @io.swagger.v3.oas.annotations.media.Schema(
            description = "Key",
            example = "I9n26VrW+FOqWeKoLUA0l89VUX2S0UPaWPboqtm+ad0="
    )
    private String key;

    @io.swagger.v3.oas.annotations.media.Schema(
            description = "IV Seed",
            example = "clbxOS7A23NuTM7MgxwGEg=="
    )
    private String ivSeed;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    // Stored and returned unchanged; nothing here checks the length or format of the text.
    public void setKey(String key) {
        this.key = key;
    }

    public String getIvSeed() {
        return ivSeed;
    }

    public void setIvSeed(String ivSeed) {
        this.ivSeed = ivSeed;
    }

}
