/*
 * Builds the HTML notice for an updated object. A header table shows object type and name, the
 * updater with e-mail, and the change time. Only when non-comment field updates exist, a
 * three-column table follows with field, new value and old value in field-name order. Any added
 * comments follow as quoted paragraphs, then a signature. All event data comes from the
 * JetArgumentForEMail accessors, and user-supplied strings pass through escapeHtml before
 * insertion.
 */
package com.gallerel.repository.notification.jet;

import com.gallerel.repository.notification.JetArgumentForEMail;
import com.gallerel.soa.model.events.DataChangeFieldDelta;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;

public class UpdatedEMailHtmlTemplate
{
  protected static String nl;
  /**
   * Sets the static nl only while constructing, so NL and every TEXT_ constant built from it use
   * the given separator.
   */
  public static synchronized UpdatedEMailHtmlTemplate create(String lineSeparator)
  {
    nl = lineSeparator;
    UpdatedEMailHtmlTemplate result = new UpdatedEMailHtmlTemplate();
    nl = null;
    return result;
  }

  public final String NL = nl == null ? (System.getProperties().getProperty("line.separator")) : nl;
  protected final String TEXT_1 = "";
  protected final String TEXT_2 = "<table style=\"border-collapse: separate; border-spacing: 1em 0.5em\">" + NL + "<tr>" + NL + "<td style=\"font-weight: bold; text-align: right;\">";
  protected final String TEXT_3 = "</td>" + NL + "<td>";
  protected final String TEXT_4 = "</td>" + NL + "</tr>" + NL + "<tr>" + NL + "<td style=\"font-weight: bold; text-align: right;\">";
  protected final String TEXT_5 = "</td>" + NL + "<td>";
  protected final String TEXT_6 = " (";
  protected final String TEXT_7 = ")</td>" + NL + "</tr>" + NL + "<tr>" + NL + "<td style=\"font-weight: bold; text-align: right;\">On</td>" + NL + "<td>";
  protected final String TEXT_8 = NL + "</td>" + NL + "</tr>" + NL + "</table>";
  protected final String TEXT_9 = NL + "<p style=\"font-weight: bold;\">The following updates were made:</p>" + NL + "<table style=\"border-collapse: separate; border-spacing: 1.5em 0.5em\">" + NL + "<tr>" + NL + "<th style=\"text-align: left; font-weight: bold; vertical-align: baseline;\">Field</th>" + NL + "<th style=\"text-align: left; font-weight: bold; vertical-align: baseline;\">Updated to</th>" + NL + "<th style=\"text-align: left; font-weight: bold; vertical-align: baseline;\">From</th>" + NL + "</tr>";
  protected final String TEXT_10 = NL + "<tr>" + NL + "<td>";
  protected final String TEXT_11 = "</td>" + NL + "<td>";
  protected final String TEXT_12 = "</td>" + NL + "<td>";
  protected final String TEXT_13 = "</td>" + NL + "</tr>";
  protected final String TEXT_14 = NL + "</table>";
  protected final String TEXT_15 = NL + "<p style=\"font-weight: bold;\">";
  protected final String TEXT_16 = "</p>";
  protected final String TEXT_17 = NL + "<p>&quot;";
  protected final String TEXT_18 = "&quot;</p>";
  protected final String TEXT_19 = NL;
  protected final String TEXT_20 = "<hr/>" + NL + "This message is automatically sent by <a href=\"http://www.vendor.example/products/artix/registry_repository/welcome.htm\">Artix Repository</a>";

  // escapes user supplied text before it is placed into the HTML mail
  private static String escapeHtml(String value)
  {
    // Null is returned as is rather than turned into text.
    if (value == null) {
      return null;
    }
    // Ampersand is replaced first; replacing it later would also hit the & of each inserted
    // entity, so < would end up as &amp;lt;.
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  public String generate(Object argument)
  {
    StringBuffer stringBuffer = new StringBuffer();
    JetArgumentForEMail arg = (JetArgumentForEMail) argument;

String operationTypeStr = "Updated by";

// simple table
    stringBuffer.append(TEXT_1);
    stringBuffer.append(TEXT_2);
    stringBuffer.append(arg.getTargetObjectType());
    stringBuffer.append(TEXT_3);
    stringBuffer.append(escapeHtml(arg.getTargetObjectName()));
    stringBuffer.append(TEXT_4);
    stringBuffer.append(operationTypeStr);
    stringBuffer.append(TEXT_5);
    stringBuffer.append(escapeHtml(arg.getUsername()));
    stringBuffer.append(TEXT_6);
    stringBuffer.append(escapeHtml(arg.getUserEMail()));
    stringBuffer.append(TEXT_7);
    
StringWriter w = new StringWriter();
PrintWriter p = new PrintWriter(w, true);
// Unlike the text templates, no 18-wide label is printed here; %1tR is the first ordinary
// specifier, so it also takes the calendar, with width 1.
p.printf("%1$tA, %1$tB %1$td, %1$tY %1tR", arg.getChangeTimestamp());
    stringBuffer.append(w.toString());
    stringBuffer.append(TEXT_8);
    
List<DataChangeFieldDelta> deltas = arg.getUpdatedFields();
// With no remaining deltas, the whole updates table, header included, is left out.
if (!deltas.isEmpty()) {
  stringBuffer.append(TEXT_9);
  for (Iterator it = deltas.iterator(); it.hasNext(); ) {
    DataChangeFieldDelta delta = (DataChangeFieldDelta) it.next();
    String oldValue = "";
    String newValue = "";
    
    // Multi-valued fields are joined in sorted order by stringify, and a null list becomes <no
    // value>, which escapeHtml turns into &lt;no value&gt;.
    if (delta.getFieldDesc().isMany()) {
      oldValue = escapeHtml(arg.stringify(delta.getOldValues()));
      newValue = escapeHtml(arg.stringify(delta.getNewValues()));
    } else {
      // The placeholder is written directly as entities because it is not passed through
      // escapeHtml.
      oldValue = delta.getOldValue() == null ? "&lt;no value&gt;" : escapeHtml(delta.getOldValue());
      newValue = delta.getNewValue() == null ? "&lt;no value&gt;" : escapeHtml(delta.getNewValue());
    }
  
    stringBuffer.append(TEXT_10);
    stringBuffer.append(delta.getFieldDesc().getName());
    stringBuffer.append(TEXT_11);
    // New value comes before old, matching the Updated to / From header order in TEXT_9.
    stringBuffer.append(newValue);
    stringBuffer.append(TEXT_12);
    stringBuffer.append(oldValue);
    stringBuffer.append(TEXT_13);
  }
  stringBuffer.append(TEXT_14);
}

List<String> comments = arg.getCommentsAdded();
if (!comments.isEmpty()) {
  stringBuffer.append(TEXT_15);
  // The heading is singular only when exactly one comment was added.
  stringBuffer.append(comments.size() == 1 ? "Comment added:" : "Comments added:");
  stringBuffer.append(TEXT_16);
  for (Iterator it = comments.iterator(); it.hasNext(); ) {
    String comment = it.next().toString();
    stringBuffer.append(TEXT_17);
    // Each comment is escaped and wrapped in the quote entities from TEXT_17 and TEXT_18.
    stringBuffer.append(escapeHtml(comment));
    stringBuffer.append(TEXT_18);
  }
}
    stringBuffer.append(TEXT_19);
    stringBuffer.append(TEXT_20);
    return stringBuffer.toString();
  }
}
