package com.ralravia.automate.workflow.core.utils.general;

import com.ralravia.automate.utils.workflow.Parameter;
import com.ralravia.automate.utils.workflow.ParameterType;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.operations.ConfigureParametersOperation;
import com.ralravia.automate.workflow.core.execution.options.configuration.ParameterListType;

import java.awt.Component;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;

/**
 * Table cell editor that displays the values of protected or masked parameters in a JPasswordField as dots instead
 * of the actual text that a user is entering.  Whether a parameter is protected is decided either from the given
 * parameter rows or by {@link ConfigureParametersOperation#isParamProtectedOrMasked(int, ParameterListType)}.
 */
public class ParametersCellEditor extends AbstractCellEditor implements TableCellEditor {

    /**
     * Replaced on every edit, so it always holds the component for the cell currently being
     * edited.
     */
    JTextField jTextField;
    /**
     * Each row holds the name at index 0 and, optionally, a ParameterType at index 1.
     */
    List<Object[]> parameters;
    ConfigureParametersOperation operation;
    ParameterListType parameterListType;

    /**
     * When built this way, protection is decided by the operation rather than by row data.
     */
    public ParametersCellEditor(ConfigureParametersOperation operation, ParameterListType parameterListType) {
        this.operation = operation;
        this.parameterListType = parameterListType;
    }

    public ParametersCellEditor(List<Object[]> parameters, ParameterListType parameterListType) {
        this.parameters = parameters;
        this.parameterListType = parameterListType;
    }

    /**
     * Uses the row list when one was given, otherwise asks the operation.
     */
    private boolean isProtected(int row) {
        if (parameters != null) {
            // If we're dealing with a table model that includes parameter type, use that instead of trying to guess
            // based on the parameter name
            if (parameters.get(row)[1] instanceof ParameterType) {
                ParameterType parameterType = (ParameterType) parameters.get(row)[1];
                return parameterType.equals(ParameterType.TEXT_PROTECTED) || parameterType.equals(ParameterType.TEXT_MASKED);
            }

            // Otherwise based on the name of the parameter, create a dummy parameter and see if it would be masked or
            // protected.
            String parameterName = parameters.get(row)[0].toString();
            // The empty value matters only for the lookup; the decision comes from the name alone.
            Parameter dummyParameter = new StaticParameter(parameterName, "");
            return dummyParameter.isEffectiveTypeMaskedOrProtected();
        } else {
            return operation.isParamProtectedOrMasked(row, parameterListType);
        }
    }

    @Override
    public Object getCellEditorValue() {
        return jTextField.getText();
    }

    @Override
    public Component getTableCellEditorComponent(
            JTable table,
            Object value,
            boolean isSelected,
            int row,
            int column) {
        if (isProtected(row)) {
            jTextField = new JPasswordField();// This masks the password display
        } else {
            jTextField = new JTextField();
        }
        // A null cell value would throw here.
        jTextField.setText(value.toString());
        return jTextField;
    }
}
