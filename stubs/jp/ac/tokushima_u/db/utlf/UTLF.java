// Stand-in for the maker's UTLF library (jp.ac.tokushima_u.db.utlf): the UTLF record and its file format.
package jp.ac.tokushima_u.db.utlf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.DateTimeException;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import jp.ac.tokushima_u.db.common.ChronoUtility;
import jp.ac.tokushima_u.db.utlf.content.UArray;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UObject;
import jp.ac.tokushima_u.db.utlf.content.UPath;
import jp.ac.tokushima_u.db.utlf.content.UReference;
import jp.ac.tokushima_u.db.utlf.content.UString;

/**
 * A UTLF record: its id ("about", an absolute URI), Dublin-Core-like fields and a content tree.
 * Stored as XML in UTF-8:
 * <pre>
 * &lt;utlf about="http://example.org/rec/1"&gt;
 *   &lt;title&gt;…&lt;/title&gt; &lt;replaces&gt;http://example.org/rec/0&lt;/replaces&gt; …
 *   &lt;content&gt;&lt;dict&gt;&lt;entry key="friend"&gt;&lt;reference&gt;http://example.org/rec/2&lt;/reference&gt;&lt;/entry&gt;&lt;/dict&gt;&lt;/content&gt;
 * &lt;/utlf&gt;
 * </pre>
 * Fields: title, description, date, registrant, scope, deleted, replaces; each optional. Content
 * holds one dict or array of dict (entry key=…), array, string and reference elements.
 */
public class UTLF implements Serializable {
  private static final List<String> FIELDS =
      Arrays.asList("title", "description", "date", "registrant", "scope", "deleted", "replaces");
  private URI about;
  private Map<String, String> fields = new LinkedHashMap<>();
  private UObject content;

  public UTLF(Reader reader) throws UTLFException, IOException {
    read(new InputSource(reader), true);
  }

  public UTLF(File file) throws UTLFException, IOException {
    try (InputStream in = new FileInputStream(file)) {
      read(new InputSource(in), true);
    }
  }

  UTLF(InputSource source, boolean withContent) throws UTLFException, IOException {
    read(source, withContent);
  }

  static URI toAbsoluteURI(String text) throws UTLFException {
    try {
      URI uri = new URI(text == null ? "" : text.trim());
      if (uri.isAbsolute()) return uri;
    } catch (URISyntaxException ex) {
      throw new UTLFException(ex);
    }
    throw new UTLFException("not an absolute URI: \"" + text + "\"");
  }

  private static List<Element> children(Element e) {
    List<Element> list = new ArrayList<>();
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element) list.add((Element) n);
    return list;
  }

  private void read(InputSource source, boolean withContent) throws UTLFException, IOException {
    Element root;
    try {
      DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
      builder.setErrorHandler(new DefaultHandler());
      root = builder.parse(source).getDocumentElement();
    } catch (ParserConfigurationException | SAXException ex) {
      throw new UTLFException(ex);
    }
    if (!"utlf".equals(root.getTagName())) throw new UTLFException("not a UTLF record: <" + root.getTagName() + ">");
    about = toAbsoluteURI(root.getAttribute("about"));
    for (Element e : children(root)) {
      String name = e.getTagName();
      if ("content".equals(name)) {
        List<Element> top = children(e);
        if (top.size() != 1 || !top.get(0).getTagName().matches("dict|array"))
          throw new UTLFException("<content> holds one <dict> or one <array>");
        if (withContent) content = readObject(top.get(0));
      } else if (FIELDS.contains(name)) {
        if ("replaces".equals(name)) toAbsoluteURI(e.getTextContent());
        fields.put(name, e.getTextContent());
      } else {
        throw new UTLFException("unknown element <" + name + ">");
      }
    }
  }

  private static UObject readObject(Element e) throws UTLFException {
    switch (e.getTagName()) {
      case "string":
        return new UString(e.getTextContent());
      case "reference":
        return new UReference(e.getTextContent().trim());
      case "array": {
        UArray array = new UArray();
        for (Element c : children(e)) array.addObject(readObject(c));
        return array;
      }
      case "dict": {
        UDict dict = new UDict();
        for (Element entry : children(e)) {
          List<Element> value = children(entry);
          if (!"entry".equals(entry.getTagName()) || !entry.hasAttribute("key") || value.size() != 1)
            throw new UTLFException("a <dict> holds <entry key=\"…\"> elements of one value each");
          dict.putObject(entry.getAttribute("key"), readObject(value.get(0)));
        }
        return dict;
      }
      default:
        throw new UTLFException("unknown element <" + e.getTagName() + ">");
    }
  }

  private static void writeObject(Element parent, UObject o) {
    Document doc = parent.getOwnerDocument();
    Element e;
    if (o instanceof UDict) {
      e = doc.createElement("dict");
      UDict dict = (UDict) o;
      for (String key : dict.getKeySet()) {
        Element entry = doc.createElement("entry");
        entry.setAttribute("key", key);
        writeObject(entry, dict.getObject(key));
        e.appendChild(entry);
      }
    } else if (o instanceof UArray) {
      e = doc.createElement("array");
      for (UObject c : (UArray) o) writeObject(e, c);
    } else if (o instanceof UReference) {
      e = doc.createElement("reference");
      e.setTextContent(((UReference) o).getText());
    } else if (o instanceof UString) {
      e = doc.createElement("string");
      e.setTextContent(((UString) o).getText());
    } else {
      return;
    }
    parent.appendChild(e);
  }

  public void save(File file) throws IOException {
    try (OutputStream out = new FileOutputStream(file)) {
      Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      Element root = doc.createElement("utlf");
      root.setAttribute("about", about.toString());
      doc.appendChild(root);
      for (Map.Entry<String, String> field : fields.entrySet()) {
        Element e = doc.createElement(field.getKey());
        e.setTextContent(field.getValue());
        root.appendChild(e);
      }
      if (content != null) {
        Element e = doc.createElement("content");
        writeObject(e, content);
        root.appendChild(e);
      }
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      transformer.transform(new DOMSource(doc), new StreamResult(out));
    } catch (ParserConfigurationException | TransformerException ex) {
      throw new IOException(ex);
    }
  }

  public URI getAbout() { return about; }
  public URI getTopSubject() { return about; }
  public String getTitle() { return fields.get("title"); }
  public String getDescription() { return fields.get("description"); }
  public String getRegistrant() { return fields.get("registrant"); }
  public String getScope() { return fields.get("scope"); }
  public String getDeleted() { return fields.get("deleted"); }

  public void setRegistrant(String registrant) {
    fields.put("registrant", registrant);
  }

  /** The date, or null when there is none or it is no ISO 8601 date. */
  public ZonedDateTime getDate() {
    try {
      return fields.containsKey("date") ? ChronoUtility.ISO8601toDateTime(fields.get("date").trim()) : null;
    } catch (DateTimeException ex) {
      return null;
    }
  }

  public URI getReplaces() {
    return fields.containsKey("replaces") ? URI.create(fields.get("replaces").trim()) : null;
  }

  public boolean isDeleted() {
    String deleted = getDeleted();
    return deleted != null && !deleted.isEmpty();
  }

  public UDict getContentDict() {
    return content instanceof UDict ? (UDict) content : null;
  }

  public void setContent(UTLFContent c) {
    content = c == null ? null : c.top;
  }

  public void removeContent() {
    content = null;
  }

  /** The objects of class c reached by following the path's keys from the content; an array at the end gives its elements. */
  public <T> List<T> getNodeObjectList(Class<T> c, UPath path) {
    UObject o = content;
    for (String key : path.getKeys()) o = (o instanceof UDict) ? ((UDict) o).getObject(key) : null;
    List<T> list = new ArrayList<>();
    if (o instanceof UArray) {
      for (UObject e : (UArray) o) if (c.isInstance(e)) list.add(c.cast(e));
    } else if (c.isInstance(o)) {
      list.add(c.cast(o));
    }
    return list;
  }

  /** A deep copy. */
  public UTLF duplicate() {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
        out.writeObject(this);
      }
      try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
        return (UTLF) in.readObject();
      }
    } catch (IOException | ClassNotFoundException ex) {
      throw new IllegalStateException(ex);
    }
  }

  /** The same about, fields and content; the registrant is not compared. */
  public boolean equivalentTo(UTLF o) {
    Map<String, String> mine = new LinkedHashMap<>(fields);
    Map<String, String> theirs = new LinkedHashMap<>(o.fields);
    mine.remove("registrant");
    theirs.remove("registrant");
    return about.equals(o.about) && mine.equals(theirs) && Objects.equals(content, o.content);
  }
}
