package res.xml.ids;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/** Reads ids from a public.xml: {@code <public type="attr" name="..." id="0x..."/>}. */
public final class PublicIds {
    /** Ids found so far, by attribute name. */
    public static final HashMap<String, Integer> cache = new HashMap<>();

    private PublicIds() {
    }

    /** The id text of the attr named name, such as "0x01010003"; null if none. Closes the stream. */
    public static String findId(InputStream stream, String name) throws XmlPullParserException, IOException {
        try (InputStream in = stream) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG && "public".equals(parser.getName())
                        && "attr".equals(parser.getAttributeValue(null, "type"))
                        && name.equals(parser.getAttributeValue(null, "name"))) {
                    return parser.getAttributeValue(null, "id");
                }
            }
            return null;
        }
    }
}
