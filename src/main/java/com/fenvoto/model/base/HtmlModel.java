/*
 * Turns an HTML string into a styled Spanned for display through the platform Html parser, with
 * block elements separated by single line breaks.
 */
package com.fenvoto.model.base;

import android.text.Html;
import android.text.Spanned;

public class HtmlModel {

    public static Spanned getString(String str){
        // Legacy mode is zero, so the result is the OR of the separator flags: divs, lists, list
        // items, blockquotes, headings and paragraphs each end with one newline instead of legacy
        // mode's blank line. This two-argument overload needs API 24 or later.
        return Html.fromHtml(str,Html.FROM_HTML_SEPARATOR_LINE_BREAK_DIV
                |Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST
                |Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST_ITEM
                |Html.FROM_HTML_SEPARATOR_LINE_BREAK_BLOCKQUOTE
                |Html.FROM_HTML_SEPARATOR_LINE_BREAK_HEADING
                |Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH
                |Html.FROM_HTML_MODE_LEGACY);
    }



}
