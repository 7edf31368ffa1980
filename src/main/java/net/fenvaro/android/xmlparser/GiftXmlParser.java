package net.fenvaro.android.xmlparser;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads the gift list: each &lt;app&gt; element has the children package, title, icon, info_key
 * and info. Apps already installed on the device are left out.
 */
public class GiftXmlParser {
    private final Context context;
    private final int type;

    public GiftXmlParser(Context context, int type) {
        this.context = context;
        this.type = type;
    }

    public ArrayList<GiftEntity> parse(InputStream in) throws Exception {
        ArrayList<GiftEntity> list = new ArrayList<>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, "UTF-8");
        GiftEntity current = null;
        String tag = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                tag = parser.getName();
                if ("app".equals(tag)) {
                    current = new GiftEntity();
                }
            } else if (event == XmlPullParser.TEXT && current != null && tag != null) {
                String text = parser.getText().trim();
                if (text.isEmpty()) continue;
                switch (tag) {
                    case "package": current.setPackageName(text); break;
                    case "title": current.setTitle(text); break;
                    case "icon": current.setIconUrl(text); break;
                    case "info_key": current.setAppInfoKey(text); break;
                    case "info": current.setApp_info(text); break;
                    default: break;
                }
            } else if (event == XmlPullParser.END_TAG) {
                if ("app".equals(parser.getName()) && current != null) {
                    if (current.getPackageName() != null
                            && !net.fenvaro.android.xmlparser.utils.AppUtils.isAppInstalled(context, current.getPackageName())) {
                        list.add(current);
                    }
                    current = null;
                }
                tag = null;
            }
        }
        return list;
    }
}
