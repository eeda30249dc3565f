/*
 * Renders an Abdera element tree as one XHTML fragment for an entry summary, wrapped in a single
 * paragraph. The private recursive toXhtml writes a line for each element, chosen by its qualified
 * name: attribute, reference, resource or anything else. It then puts each child in a list item of
 * an unordered list, depth-first and in document order. Names, texts and hrefs read from the
 * elements are passed through XhtmlUtil.encode before they are appended.
 */
package com.gallerel.repository.rest.rt.atom;

import com.gallerel.repository.rest.resource.Resource;

import java.util.List;

import javax.xml.namespace.QName;

import org.apache.abdera.model.Element;

/**
 * Provides service to generate Xhtml sumary for an Atom Entry for the resource.
 * 
 */
public class XhtmlWriter {

    public String toXhtml(String title, Element element) {
        StringBuilder xhtml = new StringBuilder();
        xhtml.append("<p>"); // wrap the entire structure
        toXhtml(element, xhtml);
        xhtml.append("</p>");

        return xhtml.toString();
    }

    private void toXhtml(Element element, StringBuilder xhtml) {
        QName qn = element.getQName();
        if (qn.equals(Resource.ATTRIBUTE_QNAME)) {
            String name = element.getAttributeValue("name");
            xhtml.append("<b>").append(XhtmlUtil.encode(name)).append(":</b> ");
            String text = element.getText();
            // The text is masked before the empty check, so an attribute marked hidden="true"
            // always shows the asterisks, even when its own text is empty.
            if (isHidden(element)) {
                text = "********";
            }
            if (text != null && !"".equals(text)) {
                String type = element.getAttributeValue("type");
                // A value typed xsd:anyURI becomes a link whose href and text are both the value;
                // a value of any other type is shown in italics.
                if ("xsd:anyURI".equals(type)) {
                    xhtml.append("<a type=\"").append(type).append("\" href=\"").append(XhtmlUtil.encode(text))
                            .append("\"><i>").append(XhtmlUtil.encode(text)).append("</i></a>");
                } else {
                    xhtml.append("<i>").append(XhtmlUtil.encode(text)).append("</i> ");
                }
            }
        } else if (qn.equals(Resource.REFERENCE_QNAME)) {
            String name = element.getAttributeValue("name");
            xhtml.append("<b>").append(XhtmlUtil.encode(name)).append(":</b> ");

            String href = element.getAttributeValue("href");
            // A reference with no href gets no link, but its name and type are still written.
            if (href != null) {
                String text = element.getText();
                // Missing or empty reference text is replaced with "view" so that the link has
                // something to click.
                if (text == null || "".equals(text)) {
                    text = "view";
                }
                xhtml.append("<a href=\"").append(XhtmlUtil.encode(href)).append("\">").append(XhtmlUtil.encode(text))
                        .append("</a>");
            }
            String type = element.getAttributeValue("type");
            xhtml.append(" (").append(type == null ? type : XhtmlUtil.encode(type)).append(")");
        } else if (qn.equals(Resource.RESOURCE_QNAME)) {
            String name = element.getAttributeValue("name");
            xhtml.append("<b>").append(XhtmlUtil.encode(name)).append("</b>");
        } else {
            // Should not occur. Just cater for the unknown.
            xhtml.append("<b>").append(element.getQName().getLocalPart()).append(":</b> ");
            String text = element.getText();
            if (text != null && !text.equals("")) {
                xhtml.append("<i>").append(XhtmlUtil.encode(text)).append("</i>");
            }
        }
        // A leaf element returns here, so no empty list is written. Children reuse the same
        // builder, so a resource with two attributes gives
        // <b>name</b><ul><li>…</li><li>…</li></ul>.
        List<Element> elist = element.getElements();
        if (elist.size() == 0) {
            return;
        }

        xhtml.append("<ul>");
        for (Element e : elist) {
            xhtml.append("<li>");
            toXhtml(e, xhtml);
            xhtml.append("</li>");
        }
        xhtml.append("</ul>");
    }

    private boolean isHidden(Element element) {
        return "true".equals(element.getAttributeValue("hidden"));
    }

}
