/*
 * Reads a layout resource's XML only until the first element and returns that root tag's name. Any
 * failure, including a missing start tag, surfaces as an InflateException with an empty stack
 * trace, and the parser is closed on every path.
 */
package app.resources.layout;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.view.InflateException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LayoutNames {
	public static String getLayoutRootName(Resources res, int layoutId) {
		XmlResourceParser parser = null;
		try {
			parser = res.getLayout(layoutId);

			int type;
			// Skips the start of the document, text and other non-element events until the first
			// element or the end of input.
			while ((type = parser.next()) != XmlPullParser.START_TAG &&
					type != XmlPullParser.END_DOCUMENT) {
				// Empty loop
			}
			// Reached when the document ends before any element appears.
			if (type != XmlPullParser.START_TAG) {
				throw new InflateException(parser.getPositionDescription()
						+ ": No start tag found!");
			}

			return parser.getName();
		} catch (XmlPullParserException e) {
			InflateException ex = new InflateException(e.getMessage(), e);
			ex.setStackTrace(new StackTraceElement[0]);
			throw ex;
		} catch (Exception e) {
			InflateException ex = new InflateException(e.getMessage(), e);
			ex.setStackTrace(new StackTraceElement[0]);
			throw ex;
		} finally {
			if (parser != null) parser.close();
		}
	}
}
