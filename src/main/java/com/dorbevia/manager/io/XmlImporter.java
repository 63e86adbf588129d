/*
 * Parses an XML file holding one or more tree elements and rebuilds each as a Marker whose root
 * Topic carries the nodes and parent-child Links. importFile opens the file and calls parseStream,
 * which walks the pull parser event by event, reads the tree attributes into a Marker and hands
 * the parser to parseTree. parseTree turns each node element into a Topic through
 * createNodeFromXml and returns the root at the closing tree tag. Each finished map goes through
 * importMindMap, which validates it against the app's icon and color lists before storing it with
 * reset ids. Errors show a toast, and a failed map stops the later maps from being imported.
 */
package com.dorbevia.manager.io;

import android.content.Context;

import com.dorbevia.manager.G;
import com.dorbevia.manager.R;
import com.dorbevia.manager.model.BorderShape;
import com.dorbevia.manager.model.LineStyle;
import com.dorbevia.manager.model.Link;
import com.dorbevia.manager.model.LinkShape;
import com.dorbevia.manager.model.Marker;
import com.dorbevia.manager.model.Topic;
import com.dorbevia.manager.model.factory.TreeUtils;
import com.dorbevia.manager.model.factory.TreeValidator;
import com.dorbevia.manager.render.MindMapStore;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Reads mind maps from the XML exchange format.
 */
public class XmlImporter {
    /**
     * Used for resource strings in the error and success toasts.
     */
    private Context context;
    private TreeValidator validator;

    public XmlImporter(Context context) {
        this.context = context;
        // Built once per importer, so the icon and color lists are loaded once and reused for
        // every map in the file.
        this.validator = new TreeValidator(context);
    }

    /**
     * Checks that a node uses the expected exchange fields.
     */
    private boolean hasNodeAttributes(XmlPullParser parser) {
        // Attributes are compared by position, so a node element must have exactly 15 attributes
        // with these ten names first and in this order; the remaining five are not checked by
        // name.
        return parser.getAttributeCount() == 15 & parser.getAttributeName(0).equals("id") &&
                parser.getAttributeName(1).equals("text") &&
                parser.getAttributeName(2).equals("locationX") &&
                parser.getAttributeName(3).equals("locationY") &&
                parser.getAttributeName(4).equals("parentID") &&
                parser.getAttributeName(5).equals("backgroundColor") &&
                parser.getAttributeName(6).equals("borderColor") &&
                parser.getAttributeName(7).equals("iconDrawable") &&
                parser.getAttributeName(8).equals("showIcon") &&
                parser.getAttributeName(9).equals("shape");
    }

    /**
     * Checks that a mind map element has the expected exchange fields.
     */
    private boolean hasTreeAttributes(XmlPullParser parser) {
        // A tree element must have exactly these three attributes, in this order.
        return parser.getAttributeCount() == 3 &&
                parser.getAttributeName(0).equals("name") &&
                parser.getAttributeName(1).equals("icon") &&
                parser.getAttributeName(2).equals("surfaceColor");
    }

    /**
     * Finds a parent node while rebuilding the imported tree.
     */
    private Topic findNodeById(long id, List<Topic> nodes) {
        // This is a linear search over the nodes read so far, so a parent must appear before its
        // children, and with duplicate ids the first match wins.
        for (Topic node : nodes) {
            if (node.getTopicId() == id) return node;
        }
        return null;
    }

    /**
     * Reads all mind maps in one XML stream.
     */
    private boolean parseStream(MindMapStore store, InputStream is) {
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            // A null encoding lets the parser detect the encoding from the stream itself.
            parser.setInput(is, null);

            // Iterate over all the trees
            boolean result = true;
            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                // Only tree start tags start a map; all other events are skipped by the
                // parser.next() at the end of the loop.
                if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("tree")) {
                    Marker marker = new Marker();
                    if (!hasTreeAttributes(parser)) {
                        showError(R.string.io_error_importing_file);
                        return false;
                    }
                    String mapName = parser.getAttributeValue(null, "name");
                    String mapIcon = parser.getAttributeValue(null, "icon");
                    String mapColor = parser.getAttributeValue(null, "surfaceColor");
                    marker.setTitle(mapName);
                    // The icon attribute goes into the description and surfaceColor, parsed as an
                    // int, into the icon id; the validator later checks those same two fields.
                    marker.setDescription(mapIcon);
                    marker.setIconId(Integer.parseInt(mapColor));
                    marker.setOwnerId(System.currentTimeMillis());
                    // Moves past the tree start tag so that parseTree begins inside the tree.
                    parser.next();

                    // parse the tree
                    Topic topic = parseTree(parser);
                    if (topic == null) {
                        showError(R.string.io_error_importing_file);
                        return false;
                    }
                    marker.setTopic(topic);

                    // once one mind map fails, the following ones are not imported
                    if (result && importMindMap(store, marker)) result = true;
                    else result = false;
                }
                // Moves past the closing tree tag so that the next loop pass can find the next
                // tree.
                parser.next();
            }
            is.close();
            return result;
        }
        catch (Exception e) {
            // Parser errors and a non-numeric surfaceColor land here; importFile then adds its own
            // multiple-import error toast.
            showError(R.string.io_error_importing_file);
        }
        return false;
    }

    /**
     * Builds one imported node and links it to its parent when there is one.
     */
    private Topic createNodeFromXml(List<Topic> nodes, String id, String text, String locationX, String locationY, String parentId, String backgroundColor, String borderColor, String image, String showIcon, String shape, String mobile, String address, String note, String userName, String lineDotted) {
        try {
            Topic node = new Topic();
            // The parent id is parsed first because it decides whether a Link is built; a parentID
            // of -1 marks the root.
            long parentNodeId = Long.parseLong(parentId);
            // link the node to its parent unless it is the root
            if (parentNodeId != -1) {
                Topic parent = findNodeById(parentNodeId, nodes);
                // The exception is caught below, so an unknown parent turns the node into null and
                // stops the whole tree.
                if (parent == null) throw new RuntimeException("No parent found");
                node.setParent(parent);
                parent.addChild(node);
                Link connection = new Link();
                connection.setStartNode(parent);
                connection.setEndNode(node);
                // Only the exact value "1" gives dotted lines; child nodes need a lineDotted
                // attribute, since a missing one throws and the node becomes null.
                LineStyle lineStyle = lineDotted.equals("1") ? LineStyle.ROUND_DOTS : LineStyle.SOLID;
                connection.setDashStyle(lineStyle);
                connection.setShape(LinkShape.CURVED);
                // The link width is the parent's height, which holds the parent's border color, so
                // the validator checks it against the color palette.
                connection.setLineWidth(parent.getHeight());
                // The same link is added to both endpoints, so each node's link list also holds
                // the links where it is the end.
                connection.setId(-1);
                parent.addLink(connection);
                node.addLink(connection);
            }
            // The file id only serves to find parents within this tree, and importMindMap resets
            // it to -1 before storing.
            long nodeID = Long.parseLong(id);
            int nodeBackgroundColor = Integer.parseInt(backgroundColor);
            int nodeBorderColor = Integer.parseInt(borderColor);
            boolean nodeShowIcon = parseBoolean(showIcon);
            BorderShape nodeShape = parseShape(shape);
            float x = Float.parseFloat(locationX);
            float y = Float.parseFloat(locationY);
            node.setTopicId(nodeID);
            node.setNote(text);
            // The file fields are stored in the model's own slots: backgroundColor as width,
            // borderColor as height, the icon name as text, the text as note, and locationX and
            // locationY as font and line scale.
            node.setWidth(nodeBackgroundColor);
            node.setHeight(nodeBorderColor);
            node.setImageVisible(nodeShowIcon);
            node.setText(image);
            node.setBorder(nodeShape);
            node.setFontScale(x);
            node.setLineScale(y);
            node.setHyperlink(mobile);
            node.setHint(address);
            node.setSubtitle(userName);
            node.setReference(note);
            return node;
        }
        catch (Exception e) {
            // Any parse or link failure gives null, which parseTree passes up as a failed tree.
            return null;
        }
    }

    /**
     * Builds an imported mind map tree and returns its root.
     */
    private Topic parseTree(XmlPullParser parser) throws IOException, XmlPullParserException {
        // This holds the nodes created so far, in document order, as the search list for
        // findNodeById.
        List<Topic> tree = new ArrayList<>();
        Topic rootNode = null;
        while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
            // find a node tag
            switch (parser.getEventType()) {
                case XmlPullParser.START_TAG:
                    // skip anything that is not a node
                    if (!parser.getName().equals("node")) {
                        // A non-node start tag only breaks out of the switch, and the
                        // parser.next() below still runs.
                        break;
                    }
                    // The attribute check comes before any value is read, so the getAttributeValue
                    // calls below can rely on the ten core attributes being present.
                    if (!hasNodeAttributes(parser)) {
                        showError(R.string.io_error_importing_file);
                        return null;
                    }
                    // Get the attributes of the node

                    String id = parser.getAttributeValue(null, "id");
                    String text = parser.getAttributeValue(null, "text");
                    String locationX = parser.getAttributeValue(null, "locationX");
                    String locationY = parser.getAttributeValue(null, "locationY");
                    String parentId = parser.getAttributeValue(null, "parentID");
                    String backgroundColor = parser.getAttributeValue(null, "backgroundColor");
                    String borderColor = parser.getAttributeValue(null, "borderColor");
                    String iconDrawable = parser.getAttributeValue(null, "iconDrawable");
                    // These five optional attributes are looked up by name and are null when they
                    // are absent.
                    String mobile = parser.getAttributeValue(null, "mobile");
                    String address = parser.getAttributeValue(null, "address");
                    String userName = parser.getAttributeValue(null, "userName");
                    String note = parser.getAttributeValue(null, "note");
                    String lineDotted = parser.getAttributeValue(null, "lineDotted");
                    // The literal string "null" is replaced with the default icon name, so the
                    // validator sees a real icon.
                    if (iconDrawable.equals("null")) iconDrawable = "icon_small";
                    String showIcon = parser.getAttributeValue(null, "showIcon");
                    String shape = parser.getAttributeValue(null, "shape");
                    // create the node
                    Topic node = createNodeFromXml(tree, id, text, locationX, locationY, parentId, backgroundColor, borderColor, iconDrawable, showIcon, shape, mobile, address, note, userName, lineDotted);
                    if (node == null) return null;
                    // the node without a parent is the root
                    if (parentId.equalsIgnoreCase("-1")) rootNode = node;
                    tree.add(node);
                    break;
                case XmlPullParser.END_TAG:
                    // The root is returned at the closing tree tag, even if it is still null
                    // because no node had a parentID of -1.
                    if (parser.getName().equals("tree")) return rootNode;
                    break;
            }
            parser.next();
        }
        // The document ended before the tree was closed, which counts as a failed tree.
        return null;
    }

    /**
     * Saves an imported mind map after validation.
     */
    private boolean importMindMap(MindMapStore store, Marker mindMap) {
        // Validation runs on the file ids before they are reset, and a map that fails is not
        // stored.
        if (!validator.isValidMindMap(mindMap)) return false;
        TreeUtils.resetMindMapIds(mindMap);
        mindMap.setOwnerId(System.currentTimeMillis());
        store.insertMindMap(mindMap);
        return true;
    }

    /**
     * Shows a short import error message.
     */
    private void showError(int errorMessage) {
        String message = context.getString(errorMessage);
        G.showToast(message);
    }

    // Exchange-format helpers.
    private boolean parseBoolean(String s) {
        // Only "0" and "1" are accepted; other numbers throw, and createNodeFromXml turns that
        // into a failed node.
        int value = Integer.parseInt(s);
        if (value == 0) return false;
        else if (value == 1) return true;
        else throw new RuntimeException("Unable to read boolean");
    }

    private BorderShape parseShape(String s) {
        int code = Integer.parseInt(s);
        // Shape codes outside 0 to 6 throw before BorderShape.fromCode sees them.
        if (code < 0 || code > 6) throw new RuntimeException("Unable to read shape");
        else return BorderShape.fromCode(code);
    }

    /**
     * Opens a local XML exchange file and parses it.
     */
    public void importFile(MindMapStore store, File file) {
        // A missing file is reported before any stream is opened.
        if (!file.exists()) {
            showError(R.string.io_error_importing_file);
            return;
        }
        try (InputStream is = new BufferedInputStream(new FileInputStream(file))) {
            boolean result = parseStream(store, is);
            // Success means every tree was parsed and stored; a file with no tree elements also
            // counts as success.
            if (result) {
                String message = context.getString(R.string.io_success_imported_multiple);
                G.showToast(message);
            }
            else {
                String message = context.getString(R.string.io_error_importing_multiple);
                G.showToast(message);
            }
        }
        catch(Exception e) {
            showError(R.string.io_error_importing_file);
        }
    }
}
