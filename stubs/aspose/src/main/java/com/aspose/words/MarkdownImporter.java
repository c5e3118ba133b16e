// Part of the replacement for the word-processing library: turns Markdown, parsed by commonmark,
// into the paragraphs of an Apache POI Word document. Headings get the styles Heading1..6 (and
// bold, sized runs), lists are indented paragraphs with bullets or numbers, code is monospaced.
package com.aspose.words;

import java.io.IOException;
import java.io.Reader;

import org.apache.poi.xwpf.usermodel.Borders;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.commonmark.node.BlockQuote;
import org.commonmark.node.BulletList;
import org.commonmark.node.Code;
import org.commonmark.node.Emphasis;
import org.commonmark.node.FencedCodeBlock;
import org.commonmark.node.HardLineBreak;
import org.commonmark.node.Heading;
import org.commonmark.node.HtmlBlock;
import org.commonmark.node.HtmlInline;
import org.commonmark.node.Image;
import org.commonmark.node.IndentedCodeBlock;
import org.commonmark.node.Link;
import org.commonmark.node.ListItem;
import org.commonmark.node.Node;
import org.commonmark.node.OrderedList;
import org.commonmark.node.Paragraph;
import org.commonmark.node.SoftLineBreak;
import org.commonmark.node.StrongEmphasis;
import org.commonmark.node.Text;
import org.commonmark.node.ThematicBreak;
import org.commonmark.parser.Parser;

final class MarkdownImporter {
    private static final int[] HEADING_SIZES = {20, 16, 14, 13, 12, 11};
    private static final int INDENT_TWIPS = 360;

    private final XWPFDocument document = new XWPFDocument();

    private MarkdownImporter() {
    }

    static XWPFDocument read(Reader reader) throws IOException {
        MarkdownImporter importer = new MarkdownImporter();
        Node root = Parser.builder().build().parseReader(reader);
        importer.blocks(root, 0, null, false);
        return importer.document;
    }

    private void blocks(Node parent, int depth, String marker, boolean quoted) {
        int number = parent instanceof OrderedList ? ((OrderedList) parent).getStartNumber() : 1;
        for (Node node = parent.getFirstChild(); node != null; node = node.getNext()) {
            if (node instanceof Heading) {
                int level = ((Heading) node).getLevel();
                XWPFParagraph paragraph = document.createParagraph();
                paragraph.setStyle("Heading" + level);
                inlines(paragraph, node, true, false, false, HEADING_SIZES[level - 1]);
            } else if (node instanceof Paragraph) {
                XWPFParagraph paragraph = paragraph(depth);
                if (marker != null) {
                    paragraph.createRun().setText(marker);
                    marker = null;
                }
                inlines(paragraph, node, false, quoted, false, 0);
            } else if (node instanceof BulletList || node instanceof OrderedList) {
                blocks(node, depth + 1, null, quoted);
            } else if (node instanceof ListItem) {
                // The marker is literal text, where the library makes real Word list numbering.
                String itemMarker = parent instanceof OrderedList ? (number++) + ". " : "\u2022 ";
                blocks(node, depth, itemMarker, quoted);
            } else if (node instanceof BlockQuote) {
                blocks(node, depth + 1, null, true);
            } else if (node instanceof FencedCodeBlock || node instanceof IndentedCodeBlock) {
                String code = node instanceof FencedCodeBlock ? ((FencedCodeBlock) node).getLiteral() : ((IndentedCodeBlock) node).getLiteral();
                XWPFParagraph paragraph = paragraph(depth);
                XWPFRun run = paragraph.createRun();
                run.setFontFamily("Courier New");
                String[] lines = code.replaceAll("\n$", "").split("\n", -1);
                for (int i = 0; i < lines.length; i++) {
                    if (i > 0) {
                        run.addBreak();
                    }
                    run.setText(lines[i], i);
                }
            } else if (node instanceof HtmlBlock) {
                paragraph(depth).createRun().setText(((HtmlBlock) node).getLiteral());
            } else if (node instanceof ThematicBreak) {
                document.createParagraph().setBorderBottom(Borders.SINGLE);
            }
        }
    }

    private XWPFParagraph paragraph(int depth) {
        XWPFParagraph paragraph = document.createParagraph();
        if (depth > 0) {
            paragraph.setIndentationLeft(depth * INDENT_TWIPS);
        }
        return paragraph;
    }

    private void inlines(XWPFParagraph paragraph, Node parent, boolean bold, boolean italic, boolean code, int size) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNext()) {
            if (node instanceof Text) {
                run(paragraph, ((Text) node).getLiteral(), bold, italic, code, size);
            } else if (node instanceof Code) {
                run(paragraph, ((Code) node).getLiteral(), bold, italic, true, size);
            } else if (node instanceof Emphasis) {
                inlines(paragraph, node, bold, true, code, size);
            } else if (node instanceof StrongEmphasis) {
                inlines(paragraph, node, true, italic, code, size);
            } else if (node instanceof Link || node instanceof Image) {
                // Only link text or image alt text is kept, with no hyperlink or picture, unlike
                // the library.
                inlines(paragraph, node, bold, italic, code, size);
            } else if (node instanceof SoftLineBreak) {
                run(paragraph, " ", bold, italic, code, size);
            } else if (node instanceof HardLineBreak) {
                paragraph.createRun().addBreak();
            } else if (node instanceof HtmlInline) {
                run(paragraph, ((HtmlInline) node).getLiteral(), bold, italic, code, size);
            }
        }
    }

    private static void run(XWPFParagraph paragraph, String text, boolean bold, boolean italic, boolean code, int size) {
        XWPFRun run = paragraph.createRun();
        run.setText(text);
        run.setBold(bold);
        run.setItalic(italic);
        if (code) {
            run.setFontFamily("Courier New");
        }
        if (size > 0) {
            run.setFontSize(size);
        }
    }
}
