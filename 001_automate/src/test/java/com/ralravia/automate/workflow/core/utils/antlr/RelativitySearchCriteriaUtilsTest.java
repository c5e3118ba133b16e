package com.ralravia.automate.workflow.core.utils.antlr;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.BooleanConditionOperator;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.CriteriaOperator;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.DocumentField;
import com.ralravia.automate.workflow.core.utils.antlr.criteria.Criteria;
import com.ralravia.automate.workflow.core.utils.antlr.criteria.CriteriaCollection;
import com.ralravia.automate.workflow.core.utils.antlr.criteria.CriteriaCondition;
import com.ralravia.automate.workflow.core.utils.antlr.criteria.CriteriaDateCondition;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RelativitySearchCriteriaUtilsTest {

    private static Map<String, DocumentField> fields() {
        Map<String, DocumentField> fields = new HashMap<>();
        fields.put("Custodian", new DocumentField("Custodian", 101L, null));
        fields.put("Email From", new DocumentField("Email From", 102L, null));
        fields.put("Date Sent", new DocumentField("Date Sent", 103L, null));
        fields.put("Tags", new DocumentField("Tags", 104L, null));
        return fields;
    }

    @Test
    void criteriaStringBecomesConditions() {
        CriteriaCollection criteria = RelativitySearchCriteriaUtils.getInstance().verifyAndGetSavedSearch(
                "[Custodian] is_not \"Smith\" or [Email From] contains \"x\" and "
                        + "([Date Sent] is_between 2020-01-01 - 2020-12-31 or [Tags] is_set)", fields());

        assertEquals(3, criteria.getConditions().size());
        Criteria custodian = (Criteria) criteria.getConditions().get(0);
        CriteriaCondition custodianCondition = (CriteriaCondition) custodian.getCondition();
        assertEquals(BooleanConditionOperator.OR, custodian.getBooleanOperator());
        assertEquals(CriteriaOperator.IS, custodianCondition.getOperator());
        assertTrue(custodianCondition.isNotOperator());
        assertEquals("Smith", custodianCondition.getValue());
        assertEquals(101L, custodianCondition.getFieldIdentifier().getArtifactId());

        Criteria from = (Criteria) criteria.getConditions().get(1);
        assertEquals(BooleanConditionOperator.AND, from.getBooleanOperator());
        assertEquals(CriteriaOperator.CONTAINS, ((CriteriaCondition) from.getCondition()).getOperator());

        CriteriaCollection group = (CriteriaCollection) criteria.getConditions().get(2);
        assertEquals(BooleanConditionOperator.NONE, group.getBooleanOperator());
        Criteria dateSent = (Criteria) group.getConditions().get(0);
        assertEquals(BooleanConditionOperator.OR, dateSent.getBooleanOperator());
        CriteriaDateCondition between = (CriteriaDateCondition) dateSent.getCondition();
        assertEquals(CriteriaOperator.BETWEEN, between.getOperator());
        assertArrayEquals(new String[] {"2020-01-01", "2020-12-31"}, (String[]) between.getValue());
        Criteria tags = (Criteria) group.getConditions().get(1);
        assertEquals(CriteriaOperator.IS_SET, ((CriteriaCondition) tags.getCondition()).getOperator());
        assertEquals(104L, tags.getCondition().getFieldIdentifier().getArtifactId());
    }

    @Test
    void unknownFieldOrBadSyntaxIsRejected() {
        RelativitySearchCriteriaUtils utils = RelativitySearchCriteriaUtils.getInstance();
        assertThrows(IllegalArgumentException.class, () -> utils.verifyAndGetSavedSearch("[Bogus] is \"x\"", fields()));
        assertThrows(IllegalArgumentException.class, () -> utils.verifyAndGetSavedSearch("[Custodian] is", fields()));
    }
}
