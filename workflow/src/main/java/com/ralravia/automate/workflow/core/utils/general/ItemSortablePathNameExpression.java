/*
 * Builds a sort key from an item's path so that numbered names sort in numeric order. In each path
 * name, the last run of digits before the final dot is zero-padded to nine digits. Every component
 * is followed by "-", the path id at the same position, and "/".
 */
package com.ralravia.automate.workflow.core.utils.general;

import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nuix.Item;
import nuix.ItemExpression;

public class ItemSortablePathNameExpression implements ItemExpression {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(FormattingUtils.class);

    /**
     * The groups are the shortest prefix, the last run of digits, and any trailing non-digits.
     */
    Pattern p = Pattern.compile("(.*?)(\\d+)([^\\d]*)$");

    @Override
    public String evaluate(Item item) {

        StringBuilder normalizedPathName = new StringBuilder();
        int itemPosition = 0;
        List<String> pathIds = item.getPathIds();
        for (String pathComponent : item.getPathNames()) {
            try{
                String ext = "";
                String name = pathComponent;
                int i = pathComponent.lastIndexOf('.');
                // Requiring i > 0 means a leading dot, as in ".hidden", is not treated as an
                // extension.
                if (i > 0) {
                    ext = pathComponent.substring(i + 1);
                    name = pathComponent.substring(0, i);
                }

                Matcher m = this.p.matcher(name);

                // For example, "Scan12b.pdf" gives "Scan" + "000000012" + "b" + "." + "pdf". A
                // name with no dot gives an empty ext, so "File7" becomes "File000000007." with a
                // trailing dot.
                if (m.find()) {
                    Long count = Long.parseLong(m.group(2));
                    String prefixName = m.group(1);
                    normalizedPathName.append(prefixName);
                    normalizedPathName.append(String.format("%09d", count));
                    String suffixName = m.group(3);
                    normalizedPathName.append(suffixName);
                    normalizedPathName.append(".");
                    normalizedPathName.append(ext);
                } else {
                    normalizedPathName.append(pathComponent);
                }
            } catch(Exception e){
                normalizedPathName.append(pathComponent);
            }

            normalizedPathName.append("-");
            // The path ids are read by position, in step with the path names.
            normalizedPathName.append(pathIds.get(itemPosition));
            normalizedPathName.append("/");

            itemPosition++;
        }

        return normalizedPathName.toString();
    }
}
