/*
 * Wraps a list of EccCollectableSource objects behind a getter and setter; the list is null until
 * set.
 */
package com.ralravia.automate.utils.ecc.internal;

import java.util.List;

public class EccCollectableSources {
    private List<EccCollectableSource> sources;
    public EccCollectableSources(){ }

    public List<EccCollectableSource> getSources() {
        return sources;
    }

    public void setSources(List<EccCollectableSource> sources) {
        this.sources = sources;
    }
}
