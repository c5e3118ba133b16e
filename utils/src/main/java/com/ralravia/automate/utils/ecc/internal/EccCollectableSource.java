/*
 * Describes one source to collect from. It holds a collection strategy and custom paths taken from
 * an EccCollectionSource. When built with a Computer, it also holds that computer's id, name and
 * uuid. Every field stays changeable through setters after construction.
 */
package com.ralravia.automate.utils.ecc.internal;

import com.ralravia.automate.utils.ecc.responses.computers.Computer;

import java.util.List;

public class EccCollectableSource {
    private int id;
    private String name;
    private EccCollectionStrategy sourceStrategy;
    private List<String> sourceCustomPaths;

    private String computerGuid;
    private int computerId;

    /**
     * Only the strategy and paths are taken; id, name and the computer fields stay 0 or null until
     * set. The paths list is the same instance the source holds, not a copy.
     */
    public EccCollectableSource(EccCollectionSource collectionSource){
        this.sourceStrategy = collectionSource.getSourceCollectionStrategy();
        this.sourceCustomPaths = collectionSource.getSourceCollectionCustomPaths();
    }

    public EccCollectableSource(EccCollectionSource collectionSource, Computer computer){
        this(collectionSource);

        // The computer's id fills both id and computerId, so the two start equal but can later be
        // changed separately.
        this.id = computer.getId();
        this.name = computer.getName();
        this.computerGuid = computer.getUuid();
        this.computerId = computer.getId();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public EccCollectionStrategy getSourceStrategy() {
        return sourceStrategy;
    }

    public void setSourceStrategy(EccCollectionStrategy sourceStrategy) {
        this.sourceStrategy = sourceStrategy;
    }

    public List<String> getSourceCustomPaths() {
        return sourceCustomPaths;
    }

    public void setSourceCustomPaths(List<String> sourceCustomPaths) {
        this.sourceCustomPaths = sourceCustomPaths;
    }

    public String getComputerGuid() {
        return computerGuid;
    }

    public void setComputerGuid(String computerGuid) {
        this.computerGuid = computerGuid;
    }

    public int getComputerId() {
        return computerId;
    }

    public void setComputerId(int computerId) {
        this.computerId = computerId;
    }
}
