package com.ralravia.automate.stubs.relativity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the review platform stand-in: evaluates the query conditions our clients send
 * ({@code 'Name' == 'x'}, {@code 'ArtifactId' == '5'}, {@code 'Client' == OBJECT 5},
 * {@code 'Name' LIKE 'x'}, {@code 'Field' IN ['a', 'b']}, {@code 'Artifact ID' IN SAVEDSEARCH 5},
 * joined with AND / OR, NOT and parentheses) against an object's field values.
 */
final class Conditions {
    private static final Pattern ATOM = Pattern.compile("'([^']+)'\\s+(==|<>|>=|<=|>|<|LIKE|IN|STARTSWITH|ENDSWITH|IS SET|IS NOT SET)\\s*(.*)", Pattern.DOTALL);

    private Conditions() {
    }

    static boolean matches(RelativityStub stub, JsonObject object, String condition) {
        if (condition == null || condition.isBlank()) {
            return true;
        }
        String text = condition.trim();
        List<String> or = split(text, " OR ");
        if (or.size() > 1) {
            return or.stream().anyMatch(part -> matches(stub, object, part));
        }
        List<String> and = split(text, " AND ");
        if (and.size() > 1) {
            return and.stream().allMatch(part -> matches(stub, object, part));
        }
        if (text.startsWith("(") && closing(text) == text.length() - 1) {
            return matches(stub, object, text.substring(1, text.length() - 1));
        }
        if (text.startsWith("NOT ")) {
            return !matches(stub, object, text.substring(4));
        }
        Matcher atom = ATOM.matcher(text);
        if (!atom.matches()) {
            return true;
        }
        String field = atom.group(1);
        String operator = atom.group(2);
        String operand = atom.group(3).trim();
        JsonElement value = stub.value(object, field);
        String actual = text(value);
        switch (operator) {
            case "IS SET":
                return actual != null;
            case "IS NOT SET":
                return actual == null;
            case "IN":
                if (operand.startsWith("[")) {
                    for (String item : split(operand.substring(1, operand.length() - 1), ",")) {
                        if (same(value, actual, literal(item))) {
                            return true;
                        }
                    }
                    return false;
                }
                // IN SAVEDSEARCH n / IN VIEW n: the documents the search or view returns
                Matcher search = Pattern.compile("(SAVEDSEARCH|VIEW)\\s+(\\d+)").matcher(operand);
                if (search.find()) {
                    JsonObject saved = stub.objects.get(Long.parseLong(search.group(2)));
                    return saved == null || !saved.has("SearchCriteria") || !saved.get("SearchCriteria").isJsonObject()
                            || criteria(stub, object, saved.getAsJsonObject("SearchCriteria"));
                }
                return true;
            case "LIKE":
                return actual != null && actual.toLowerCase().contains(literal(operand).toLowerCase());
            case "STARTSWITH":
                return actual != null && actual.toLowerCase().startsWith(literal(operand).toLowerCase());
            case "ENDSWITH":
                return actual != null && actual.toLowerCase().endsWith(literal(operand).toLowerCase());
            case "<>":
                return !same(value, actual, literal(operand));
            case "==":
                return same(value, actual, literal(operand));
            default:
                try {
                    int compared = Double.compare(Double.parseDouble(actual), Double.parseDouble(literal(operand)));
                    return operator.equals(">") ? compared > 0 : operator.equals("<") ? compared < 0 : operator.equals(">=") ? compared >= 0 : compared <= 0;
                } catch (RuntimeException e) {
                    return false;
                }
        }
    }

    /** Whether the object matches a saved search's criteria: {Conditions: [{Condition | Conditions, BooleanOperator}]}. */
    static boolean criteria(RelativityStub stub, JsonObject object, JsonObject collection) {
        if (collection == null || !collection.has("Conditions")) {
            return true;
        }
        Boolean result = null;
        String joiner = "And";
        for (JsonElement element : collection.getAsJsonArray("Conditions")) {
            JsonObject condition = element.getAsJsonObject();
            boolean value = condition.has("Conditions") ? criteria(stub, object, condition) : condition(stub, object, condition.getAsJsonObject("Condition"));
            result = result == null ? value : joiner.equals("Or") ? result || value : result && value;
            joiner = condition.has("BooleanOperator") && !condition.get("BooleanOperator").isJsonNull() ? condition.get("BooleanOperator").getAsString() : "And";
        }
        return result == null || result;
    }

    private static boolean condition(RelativityStub stub, JsonObject object, JsonObject condition) {
        if (condition == null || !condition.has("FieldIdentifier")) {
            return true;
        }
        JsonElement value = stub.value(object, condition.getAsJsonObject("FieldIdentifier").get("Name").getAsString());
        String actual = text(value);
        JsonElement operand = condition.get("Value");
        String expected = operand == null || operand.isJsonNull() ? "" : operand.isJsonArray() ? text(operand.getAsJsonArray().get(0)) : text(operand);
        String operator = condition.has("Operator") ? condition.get("Operator").getAsString() : "Is";
        boolean matches;
        switch (operator) {
            case "IsSet":
                matches = actual != null;
                break;
            case "Is":
                matches = same(value, actual, expected);
                break;
            case "IsLike":
            case "Contains":
                matches = actual != null && actual.toLowerCase().contains(expected.toLowerCase());
                break;
            case "StartsWith":
                matches = actual != null && actual.toLowerCase().startsWith(expected.toLowerCase());
                break;
            case "EndsWith":
                matches = actual != null && actual.toLowerCase().endsWith(expected.toLowerCase());
                break;
            default:
                matches = true;
        }
        boolean not = condition.has("NotOperator") && !condition.get("NotOperator").isJsonNull() && condition.get("NotOperator").getAsBoolean();
        return not != matches;
    }

    /** Whether the value (text or a referenced object's name or artifact ID) equals the literal. */
    private static boolean same(JsonElement value, String actual, String expected) {
        if (value != null && value.isJsonObject()) {
            JsonObject reference = value.getAsJsonObject();
            return expected.equals(text(reference.get("ArtifactID"))) || expected.equalsIgnoreCase(text(reference.get("Name")));
        }
        if (value != null && value.isJsonArray()) {
            for (JsonElement element : value.getAsJsonArray()) {
                if (same(element, text(element), expected)) {
                    return true;
                }
            }
            return false;
        }
        return actual != null && (actual.equalsIgnoreCase(expected) || numeric(actual, expected));
    }

    private static boolean numeric(String a, String b) {
        try {
            return Double.parseDouble(a) == Double.parseDouble(b);
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static String text(JsonElement value) {
        if (value == null || value.isJsonNull()) {
            return null;
        }
        if (value.isJsonObject()) {
            return text(value.getAsJsonObject().get("Name"));
        }
        return value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    /** 'text' (with \' escapes), OBJECT n, CHOICE n or a bare number. */
    private static String literal(String operand) {
        String text = operand.trim();
        if (text.startsWith("'") && text.endsWith("'") && text.length() > 1) {
            return text.substring(1, text.length() - 1).replace("\\'", "'").replace("\\\\", "\\");
        }
        return text.replaceFirst("^(OBJECT|CHOICE|OBJECTS|CHOICES)\\s+", "").replaceAll("[\\[\\]]", "").trim();
    }

    /** The index of the parenthesis closing the one at 0. */
    private static int closing(String text) {
        int depth = 0;
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'' && (i == 0 || text.charAt(i - 1) != '\\')) {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')' && --depth == 0) {
                return i;
            }
        }
        return -1;
    }

    /** Splits at the separator outside quotes, parentheses and brackets. */
    private static List<String> split(String text, String separator) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        int start = 0;
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'' && (i == 0 || text.charAt(i - 1) != '\\')) {
                quoted = !quoted;
            } else if (!quoted && (c == '(' || c == '[')) {
                depth++;
            } else if (!quoted && (c == ')' || c == ']')) {
                depth--;
            } else if (!quoted && depth == 0 && text.startsWith(separator, i)) {
                parts.add(text.substring(start, i).trim());
                start = i + separator.length();
                i = start - 1;
            }
        }
        parts.add(text.substring(start).trim());
        return parts;
    }
}
