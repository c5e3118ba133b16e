// Stand-in for the document engine API (a host program not available here): the search query subset.
package nuix.standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Parses and evaluates the plain query subset that operations use: words and "phrases" in the
 * item text or name, field:value terms (tag, name, kind, mime-type, flag, guid, path-guid, md5,
 * custodian, exclusion, has-exclusion, batch-load-guid, item-set, item-set-batch, production-set,
 * production-set-guid, has-production-set, is-item-original, properties, integer-properties,
 * file-extension, has-text, has-image, has-embedded-data, has-communication, has-stored, named-entities,
 * path-name, path-kind, cluster, custom-metadata, has-tag, lang, text-semantic, image-semantic,
 * item-date, top-level-item-date and date-properties ranges
 * [yyyyMMdd TO yyyyMMdd] or [yyyyMMddTHHmmss.SSS TO ...] in UTC, '*' for an open end), AND / OR /
 * NOT, a leading '-' or '!', parentheses and '*' for all items.
 * Terms next to each other are joined with AND; the operators may be written in lower case. A
 * field it does not know is an error.
 */
public abstract class QueryMatcher {

    public abstract boolean matches(StandInItem item);

    /**
     * @param scope the case searched; item-set and production-set terms are looked up in it
     */
    public static QueryMatcher parse(String query, StandInCase scope) throws IOException {
        if (query == null || query.trim().isEmpty()) {
            return all();
        }
        Parser parser = new Parser(tokenise(query), query, scope);
        QueryMatcher matcher = parser.or();
        if (parser.position < parser.tokens.size()) {
            throw new IOException("Cannot parse query near '" + parser.tokens.get(parser.position).text + "': " + query);
        }
        return matcher;
    }

    static QueryMatcher all() {
        return new QueryMatcher() {
            @Override
            public boolean matches(StandInItem item) {
                return true;
            }
        };
    }

    /** Lower-case words of a text, split on anything that is not a letter or digit. */
    public static List<String> words(String text) {
        List<String> result = new ArrayList<>();
        for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (!word.isEmpty()) {
                result.add(word);
            }
        }
        return result;
    }

    private static final class Token {
        final String text;
        final boolean quoted;
        final String field;

        Token(String field, String text, boolean quoted) {
            this.field = field;
            this.text = text;
            this.quoted = quoted;
        }

        boolean is(String keyword) {
            return field == null && !quoted && text.equalsIgnoreCase(keyword);
        }
    }

    private static List<Token> tokenise(String query) throws IOException {
        List<Token> tokens = new ArrayList<>();
        int i = 0;
        int n = query.length();
        while (i < n) {
            char c = query.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '(' || c == ')') {
                tokens.add(new Token(null, String.valueOf(c), false));
                i++;
            } else if ((c == '-' || c == '!') && i + 1 < n && !Character.isWhitespace(query.charAt(i + 1))) {
                tokens.add(new Token(null, "NOT", false));
                i++;
            } else {
                String field = null;
                StringBuilder value = new StringBuilder();
                boolean quoted = false;
                while (i < n) {
                    c = query.charAt(i);
                    if (c == '\\' && i + 1 < n) {
                        value.append(query.charAt(i + 1));
                        i += 2;
                    } else if (c == '"') {
                        int end = i + 1;
                        StringBuilder phrase = new StringBuilder();
                        while (end < n && query.charAt(end) != '"') {
                            if (query.charAt(end) == '\\' && end + 1 < n) {
                                end++;
                            }
                            phrase.append(query.charAt(end));
                            end++;
                        }
                        if (end >= n) {
                            throw new IOException("Unclosed quote in query: " + query);
                        }
                        value.append(phrase);
                        quoted = true;
                        i = end + 1;
                    } else if (c == ':' && field == null && !quoted) {
                        field = value.toString().toLowerCase(Locale.ROOT);
                        value.setLength(0);
                        i++;
                    } else if (Character.isWhitespace(c) || c == '(' || c == ')') {
                        break;
                    } else {
                        value.append(c);
                        i++;
                    }
                }
                tokens.add(new Token(field, value.toString(), quoted));
            }
        }
        return tokens;
    }

    private static final class Parser {
        final List<Token> tokens;
        final String query;
        final StandInCase scope;
        int position;

        Parser(List<Token> tokens, String query, StandInCase scope) {
            this.tokens = tokens;
            this.query = query;
            this.scope = scope;
        }

        private boolean at(String keyword) {
            return position < tokens.size() && tokens.get(position).is(keyword);
        }

        QueryMatcher or() throws IOException {
            QueryMatcher left = and();
            while (at("OR")) {
                position++;
                QueryMatcher right = and();
                QueryMatcher l = left;
                left = new QueryMatcher() {
                    @Override
                    public boolean matches(StandInItem item) {
                        return l.matches(item) || right.matches(item);
                    }
                };
            }
            return left;
        }

        QueryMatcher and() throws IOException {
            QueryMatcher left = not();
            while (position < tokens.size() && !at("OR") && !at(")")) {
                if (at("AND")) {
                    position++;
                }
                QueryMatcher right = not();
                QueryMatcher l = left;
                left = new QueryMatcher() {
                    @Override
                    public boolean matches(StandInItem item) {
                        return l.matches(item) && right.matches(item);
                    }
                };
            }
            return left;
        }

        QueryMatcher not() throws IOException {
            if (at("NOT")) {
                position++;
                QueryMatcher inner = not();
                return new QueryMatcher() {
                    @Override
                    public boolean matches(StandInItem item) {
                        return !inner.matches(item);
                    }
                };
            }
            return primary();
        }

        QueryMatcher primary() throws IOException {
            if (position >= tokens.size()) {
                throw new IOException("Query ends too early: " + query);
            }
            if (at("(")) {
                position++;
                QueryMatcher inner = or();
                if (!at(")")) {
                    throw new IOException("Missing ')' in query: " + query);
                }
                position++;
                return inner;
            }
            Token token = tokens.get(position++);
            if (token.field != null && token.text.contains("[") && !token.text.endsWith("]")) {
                StringBuilder range = new StringBuilder(token.text);
                while (position < tokens.size() && !range.toString().endsWith("]")) {
                    range.append(' ').append(tokens.get(position++).text);
                }
                token = new Token(token.field, range.toString(), false);
            }
            if (token.field != null && token.text.endsWith(":") && at("(")) {
                // custom-metadata:field:(query) matches the query against the values of the fields
                Token field = token;
                int start = position;
                position++;
                List<Token> inner = new ArrayList<>();
                for (int depth = 1; depth > 0; ) {
                    if (position >= tokens.size()) {
                        throw new IOException("Missing ')' in query: " + query + " (from token " + start + ")");
                    }
                    Token t = tokens.get(position++);
                    depth += t.is("(") ? 1 : t.is(")") ? -1 : 0;
                    if (depth > 0) {
                        inner.add(t);
                    }
                }
                if (!field.field.equals("custom-metadata")) {
                    throw new IOException("Query field '" + field.field + "' takes no query: " + query);
                }
                return customMetadata(field.text.substring(0, field.text.length() - 1), new Parser(inner, query, scope).or());
            }
            if (token.field != null && token.text.isEmpty() && at("(")) {
                // field:(a OR b) applies the field to each term inside the parentheses
                int start = position;
                position++;
                List<Token> inner = new ArrayList<>();
                int depth = 1;
                while (position < tokens.size() && depth > 0) {
                    Token t = tokens.get(position++);
                    if (t.is("(")) {
                        depth++;
                    } else if (t.is(")")) {
                        depth--;
                    }
                    if (depth > 0) {
                        boolean keyword = t.is("AND") || t.is("OR") || t.is("NOT") || t.is("(") || t.is(")");
                        inner.add(keyword || t.field != null ? t : new Token(token.field, t.text, t.quoted));
                    }
                }
                if (depth > 0) {
                    throw new IOException("Missing ')' in query: " + query + " (from token " + start + ")");
                }
                Parser sub = new Parser(inner, query, scope);
                return sub.or();
            }
            return term(token);
        }

        QueryMatcher term(Token token) throws IOException {
            String value = token.text;
            if (token.field == null) {
                if (!token.quoted && value.equals("*")) {
                    return all();
                }
                return textMatcher(value, token.quoted);
            }
            String field = token.field;
            switch (field) {
                case "tag":
                    return valueMatcher(value, item -> item.data.tags);
                case "name":
                    return nameMatcher(value, token.quoted);
                case "content":
                    return wordsMatcher(value, token.quoted, item -> item.data.text);
                case "kind":
                    return valueMatcher(value, item -> List.of(item.getKind().getName()));
                case "mime-type":
                    return valueMatcher(value, item -> List.of(item.data.mimeType));
                case "guid":
                    return valueMatcher(value, item -> List.of(item.data.guid));
                case "path-guid":
                    return valueMatcher(value, item -> item.getPathGuids());
                case "item-date":
                    return dateRange(value, query, item -> item.data.date);
                case "top-level-item-date":
                    return dateRange(value, query, item -> item.getTopLevelItem() == null ? null : ((StandInItem) item.getTopLevelItem()).data.date);
                case "integer-properties":
                    return integerProperty(value, query);
                case "has-communication":
                    return flag(item -> (item.getCommunication() != null) == value.equals("1"));
                case "has-stored":
                    // the stored data kept for an item: its printed image
                    return flag(item -> value.equalsIgnoreCase("printed-image") && item.data.printedImage != null);
                case "named-entities":
                    return valueMatcher(value, item -> item.data.entities.entrySet().stream()
                            .flatMap(e -> java.util.stream.Stream.concat(java.util.stream.Stream.of(e.getKey()),
                                    e.getValue().stream().map(v -> e.getKey() + ";" + v))).collect(java.util.stream.Collectors.toList()));
                case "path-name":
                    return valueMatcher(value, item -> item.getPathNames());
                case "path-kind":
                    return valueMatcher(value, item -> item.getPath().stream().filter(p -> p != item)
                            .map(p -> p.getKind().getName()).collect(java.util.stream.Collectors.toList()));
                case "cluster":
                    return clusterMatcher(value);
                case "custom-metadata":
                    return customMetadata(value.substring(0, Math.max(0, value.lastIndexOf(':'))),
                            valueMatcher(value.substring(value.lastIndexOf(':') + 1), item -> List.of(item.data.text)));
                case "date-properties":
                    return dateRange(value.substring(value.indexOf(':') + 1), query, item -> {
                        Object date = item.getProperties().get(value.substring(0, Math.max(0, value.indexOf(':'))));
                        return date instanceof org.joda.time.DateTime ? ((org.joda.time.DateTime) date).getMillis() : null;
                    });
                case "has-tag":
                    return flag(item -> !item.data.tags.isEmpty() == value.equals("1"));
                case "lang":
                    // the stand-in detects no language
                    return flag(item -> false);
                case "text-semantic":
                    // the stand-in's semantic similarity works on the item text
                    return flag(item -> item.data.text != null && !item.data.text.isEmpty());
                case "image-semantic":
                    return flag(item -> false);
                case "is-item-original":
                    return flag(item -> scope.isOriginal(item) == value.equals("1"));
                case "has-production-set":
                    return flag(item -> !item.getProductionSetItems().isEmpty() == value.equals("1"));
                case "properties":
                    return wordsMatcher(value, token.quoted, item -> item.data.properties.entrySet().stream()
                            .map(p -> p.getKey() + ": " + p.getValue().get()).collect(java.util.stream.Collectors.joining("\n")));
                case "file-extension":
                    return valueMatcher(value, item -> item.getOriginalExtension() == null ? List.of() : List.of(item.getOriginalExtension()));
                case "has-text":
                    return flag(item -> (item.data.text != null && !item.data.text.isEmpty()) == value.equals("1"));
                case "has-image":
                    return flag(item -> !value.equals("1"));
                case "has-embedded-data":
                    return flag(item -> !item.getChildren().isEmpty() == value.equals("1"));
                case "md5":
                    return valueMatcher(value, item -> item.data.md5 == null ? List.of() : List.of(item.data.md5));
                case "custodian":
                    return valueMatcher(value, item -> item.data.custodian == null ? List.of() : List.of(item.data.custodian));
                case "exclusion":
                    return valueMatcher(value, item -> item.data.exclusion == null ? List.of() : List.of(item.data.exclusion));
                case "has-exclusion":
                    return flag(item -> item.isExcluded() == value.equals("1"));
                case "has-custodian":
                    return flag(item -> (item.data.custodian != null) == value.equals("1"));
                case "batch-load-guid":
                    return valueMatcher(value, item -> item.data.batchId == null ? List.of() : List.of(item.data.batchId));
                case "item-set":
                case "item-set-originals":
                case "item-set-duplicates":
                case "item-set-batch":
                case "production-set":
                case "production-set-guid":
                    return new QueryMatcher() {
                        @Override
                        public boolean matches(StandInItem item) {
                            return scope.inSet(field, value, item);
                        }
                    };
                case "flag":
                    return flagMatcher(value.toLowerCase(Locale.ROOT));
                default:
                    throw new IOException("Query field '" + field + "' is not supported by the document engine stand-in: " + query);
            }
        }
    }

    private interface Values {
        Iterable<String> of(StandInItem item);
    }

    private interface Test {
        boolean test(StandInItem item);
    }

    private static QueryMatcher flag(Test test) {
        return new QueryMatcher() {
            @Override
            public boolean matches(StandInItem item) {
                return test.test(item);
            }
        };
    }

    private static Pattern wildcard(String value) {
        StringBuilder regex = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (c == '*') {
                regex.append(".*");
            } else if (c == '?') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL);
    }

    private static QueryMatcher valueMatcher(String value, Values values) {
        Pattern pattern = wildcard(value);
        return new QueryMatcher() {
            @Override
            public boolean matches(StandInItem item) {
                for (String candidate : values.of(item)) {
                    if (candidate != null && pattern.matcher(candidate).matches()) {
                        return true;
                    }
                }
                return false;
            }
        };
    }

    private static QueryMatcher nameMatcher(String value, boolean quoted) {
        QueryMatcher whole = valueMatcher(value, item -> List.of(item.data.name));
        QueryMatcher inWords = wordsMatcher(value, quoted, item -> item.data.name);
        return new QueryMatcher() {
            @Override
            public boolean matches(StandInItem item) {
                return whole.matches(item) || inWords.matches(item);
            }
        };
    }

    private static QueryMatcher textMatcher(String value, boolean quoted) {
        QueryMatcher inText = wordsMatcher(value, quoted, item -> item.data.text);
        QueryMatcher inName = wordsMatcher(value, quoted, item -> item.data.name);
        return new QueryMatcher() {
            @Override
            public boolean matches(StandInItem item) {
                return inText.matches(item) || inName.matches(item);
            }
        };
    }

    private interface Source {
        String of(StandInItem item);
    }

    /** Matches a word (with * and ?) or a phrase of words against the words of a text. */
    private static QueryMatcher wordsMatcher(String value, boolean quoted, Source source) {
        List<String> phrase = words(value);
        Pattern single = !quoted && phrase.size() <= 1 ? wildcard(value.toLowerCase(Locale.ROOT)) : null;
        return new QueryMatcher() {
            @Override
            public boolean matches(StandInItem item) {
                String text = source.of(item);
                if (text == null || phrase.isEmpty() && single == null) {
                    return false;
                }
                List<String> textWords = words(text);
                if (single != null) {
                    return textWords.stream().anyMatch(word -> single.matcher(word).matches());
                }
                for (int i = 0; i + phrase.size() <= textWords.size(); i++) {
                    if (textWords.subList(i, i + phrase.size()).equals(phrase)) {
                        return true;
                    }
                }
                return false;
            }
        };
    }

    private interface Dates {
        Long of(StandInItem item);
    }

    /**
     * A date range [from TO to], both ends included, in UTC: each end a day (yyyyMMdd, the whole
     * day), a time (yyyyMMddTHHmmss.SSS) or '*'.
     */
    private static QueryMatcher dateRange(String value, String query, Dates dates) throws IOException {
        String end = "(\\*|\\d{8}(?:T\\d{6}(?:\\.\\d{1,3})?)?)";
        java.util.regex.Matcher range = Pattern.compile("\\[" + end + " TO " + end + "\\]").matcher(value);
        if (!range.matches()) {
            throw new IOException("Cannot parse date range '" + value + "': " + query);
        }
        long from = instant(range.group(1), false);
        long to = instant(range.group(2), true);
        return flag(item -> {
            Long date = dates.of(item);
            return date != null && date >= from && date <= to;
        });
    }

    private static long instant(String end, boolean last) {
        if (end.equals("*")) {
            return last ? Long.MAX_VALUE : Long.MIN_VALUE;
        }
        java.time.LocalDate day = java.time.LocalDate.parse(end.substring(0, 8), java.time.format.DateTimeFormatter.BASIC_ISO_DATE);
        if (end.length() == 8) {
            long start = day.atStartOfDay(java.time.ZoneOffset.UTC).toInstant().toEpochMilli();
            return last ? start + 86_400_000L - 1 : start;
        }
        String time = (end.substring(9) + ".000").substring(0, 10);
        return day.atTime(java.time.LocalTime.parse(time, java.time.format.DateTimeFormatter.ofPattern("HHmmss.SSS")))
                .toInstant(java.time.ZoneOffset.UTC).toEpochMilli();
    }

    /** integer-properties:name:value or integer-properties:name:[low TO high] ('*' for an open end). */
    private static QueryMatcher integerProperty(String value, String query) throws IOException {
        java.util.regex.Matcher term = Pattern.compile("\"?([^\":]+)\"?:(?:\\[(\\*|-?\\d+) TO (\\*|-?\\d+)\\]|(-?\\d+))").matcher(value);
        if (!term.matches()) {
            throw new IOException("Cannot parse integer property '" + value + "': " + query);
        }
        String name = term.group(1);
        long low = term.group(4) != null ? Long.parseLong(term.group(4)) : term.group(2).equals("*") ? Long.MIN_VALUE : Long.parseLong(term.group(2));
        long high = term.group(4) != null ? low : term.group(3).equals("*") ? Long.MAX_VALUE : Long.parseLong(term.group(3));
        return flag(item -> item.getProperties().entrySet().stream().anyMatch(p -> p.getKey().equalsIgnoreCase(name)
                && p.getValue() instanceof Number && ((Number) p.getValue()).longValue() >= low && ((Number) p.getValue()).longValue() <= high));
    }

    /**
     * cluster:"run" (the items of a cluster run), "run;unclustered" (those alone in their group),
     * "run;ignored" (none) and "run;;status" (the items of the run's clusters with that endpoint
     * status).
     */
    private static QueryMatcher clusterMatcher(String value) {
        String[] parts = value.split(";", -1);
        String kind = parts.length > 1 ? parts[1] : "";
        String status = parts.length > 2 ? parts[2] : "";
        return flag(item -> {
            for (CaseData.ClusterRunData run : item.owner().data.clusterRuns) {
                for (List<String> group : run.name.equalsIgnoreCase(parts[0]) ? run.clusters : List.<List<String>>of()) {
                    int position = group.indexOf(item.getGuid());
                    if (position >= 0) {
                        boolean alone = group.size() == 1;
                        return kind.equalsIgnoreCase("unclustered") ? alone : !kind.isEmpty() ? false
                                : status.isEmpty() || !alone && status.equalsIgnoreCase(StandInClusterRun.endpointStatus(item.owner(), group, position));
                    }
                }
            }
            return false;
        });
    }

    /**
     * Items with a custom metadata field whose name matches (with '*') and whose value, as text,
     * the value matcher matches.
     */
    private static QueryMatcher customMetadata(String name, QueryMatcher valueMatcher) {
        Pattern names = wildcard(name);
        return flag(item -> item.data.customMetadata.entrySet().stream().anyMatch(field -> {
            if (!names.matcher(field.getKey()).matches()) {
                return false;
            }
            CaseData.ItemData value = new CaseData.ItemData();
            value.name = "";
            value.text = String.valueOf(field.getValue().get());
            return valueMatcher.matches(new StandInItem(item.owner(), value));
        }));
    }

    private static QueryMatcher flagMatcher(String flag) {
        switch (flag) {
            case "audited":
                return flag(StandInItem::isAudited);
            case "physical_file":
                return flag(StandInItem::isPhysicalFile);
            case "top_level":
                return flag(StandInItem::isTopLevel);
            case "not_top_level":
                return flag(item -> !item.isTopLevel());
            case "loose_file":
                return flag(StandInItem::isLooseFile);
            case "excluded":
                return flag(StandInItem::isExcluded);
            case "encrypted":
                return flag(StandInItem::isEncrypted);
            case "deleted":
                return flag(StandInItem::isDeleted);
            case "has_text":
                return flag(item -> item.data.text != null && !item.data.text.isEmpty());
            default:
                // a flag the engine does not set on any item
                return flag(item -> false);
        }
    }
}
