package com.ralravia.automate.workflow.core.utils.antlr;

import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.DocumentField;
import com.ralravia.automate.workflow.core.utils.antlr.criteria.Criteria;
import com.ralravia.automate.workflow.core.utils.antlr.criteria.CriteriaBase;
import com.ralravia.automate.workflow.core.utils.antlr.criteria.CriteriaCollection;
import com.ralravia.automate.workflow.core.utils.antlr.criteria.FieldIdentifier;
import com.ralravia.automate.workflow.core.utils.antlr.v13.JavaConditionVisitorV13;
import com.ralravia.automate.workflow.core.utils.antlr.v13.QueryLexer;
import com.ralravia.automate.workflow.core.utils.antlr.v13.QueryParser;

import java.util.Map;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;

/**
 * Turns a saved search query string into the search criteria sent to Relativity.
 */
public class RelativitySearchCriteriaUtils {

	/**
	 * Holds no state, so one instance is shared; each call builds its own lexer, parser and
	 * visitor.
	 */
	private static final RelativitySearchCriteriaUtils INSTANCE = new RelativitySearchCriteriaUtils();

	/**
	 * Shared by the lexer and the parser. Throwing stops at the first error instead of ANTLR's
	 * default of printing to the console and recovering.
	 */
	private static final BaseErrorListener THROWING_LISTENER = new BaseErrorListener() {
		@Override
		public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int charPositionInLine,
				String msg, RecognitionException e) {
			throw new IllegalArgumentException("Invalid query at position " + charPositionInLine + ": " + msg);
		}
	};

	public static RelativitySearchCriteriaUtils getInstance() {
		return INSTANCE;
	}

	/**
	 * Parses the query and checks that every field it names is one of the workspace fields, setting
	 * each field's artifact ID from them. Conditions inside an object value ({...}) name fields of
	 * that object and are left as parsed.
	 *
	 * @throws IllegalArgumentException if the query does not parse or names an unknown field
	 */
	public CriteriaCollection verifyAndGetSavedSearch(String query, Map<String, DocumentField> workspaceFields) {
		QueryLexer lexer = new QueryLexer(CharStreams.fromString(query));
		// The default console listener is removed first, so errors surface only as the exception.
		lexer.removeErrorListeners();
		lexer.addErrorListener(THROWING_LISTENER);
		QueryParser parser = new QueryParser(new CommonTokenStream(lexer));
		parser.removeErrorListeners();
		parser.addErrorListener(THROWING_LISTENER);

		// Called directly: the parser is generated without visitor support, so its contexts have no
		// accept method to dispatch through.
		JavaConditionVisitorV13 visitor = new JavaConditionVisitorV13();
		// The parse runs inside parser.searchCriteria(), so a syntax error throws out of this
		// line.
		visitor.visitSearchCriteria(parser.searchCriteria());
		CriteriaCollection searchCriteria = visitor.getSearchCriteria();
		// Runs only after the whole tree is built, so an unknown field fails the call and nothing
		// partial is returned.
		verifyFields(searchCriteria, workspaceFields);
		return searchCriteria;
	}

	private void verifyFields(CriteriaCollection collection, Map<String, DocumentField> workspaceFields) {
		for (CriteriaBase criteria : collection.getConditions()) {
			if (criteria instanceof CriteriaCollection) {
				verifyFields((CriteriaCollection) criteria, workspaceFields);
			} else if (criteria instanceof Criteria) {
				FieldIdentifier fieldIdentifier = ((Criteria) criteria).getCondition().getFieldIdentifier();
				// Looked up by the name as written in the query, after its brackets are stripped.
				DocumentField field = workspaceFields.get(fieldIdentifier.getName());
				if (field == null) {
					throw new IllegalArgumentException("Unknown field " + fieldIdentifier.getName());
				}
				// Replaces any ID set while parsing. The renamed "(Saved Search)" field must also
				// be a key of workspaceFields, or it is rejected above.
				fieldIdentifier.setArtifactId(field.getArtifactId());
			}
		}
	}
}
