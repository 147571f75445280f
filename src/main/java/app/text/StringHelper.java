/*
 * Holds small string helpers. join concatenates its three arguments, so a null becomes "null".
 * appendWithPosition writes the parser's position and a suffix into the given builder and returns
 * the builder's whole content.
 */
package app.text;

import a.g.a.d;

import org.xmlpull.v1.XmlPullParser;

public class StringHelper {
  public static String join(final String first, final d second, final
      String third) {
    return first + second + third;
  }

  public static String appendWithPosition(final XmlPullParser parser, final StringBuilder
      builder, final String suffix) {
    builder.append(parser.getPositionDescription()).append(suffix);
    return builder.toString();
  }

  public static StringBuilder newBuilder(final String initialString) {
    return new StringBuilder().append(initialString);
  }
}
