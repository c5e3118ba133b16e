/*
 * Table of MIME type statistics for one named operation, with a set of column names and a list of
 * MimeTypeStat rows.
 */
package com.ralravia.automate.utils.models.api.job;

import com.ralravia.automate.utils.general.MimeTypeStat;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class MimeTypeStatsTable implements Serializable {

    private Set<String> columns;
    private List<MimeTypeStat> rows;
    private String operationName;
}
