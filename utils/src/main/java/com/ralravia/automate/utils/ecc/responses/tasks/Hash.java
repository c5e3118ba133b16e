package com.ralravia.automate.utils.ecc.responses.tasks;

import java.util.List;

/**
 * Groups hash entries under one hashType string, so every HashInfo in hashes shares that type;
 * hashes is null when absent.
 */
public class Hash {
    private String hashType;
    private List<HashInfo> hashes;

    public String getHashType() {
        return hashType;
    }

    public void setHashType(String hashType) {
        this.hashType = hashType;
    }

    public List<HashInfo> getHashes() {
        return hashes;
    }

    public void setHashes(List<HashInfo> hashes) {
        this.hashes = hashes;
    }
}
