package utils.keymapping;

import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The keys a remote user can send by name: every VK_ constant of java.awt.event.KeyEvent, and a
 * short list of the common ones. List entries are { "VK_name", "shown text" }.
 */
public class KeysList {

	private static final String[] COMMON = { "VK_ESCAPE", "VK_TAB", "VK_ENTER", "VK_BACK_SPACE", "VK_DELETE",
			"VK_INSERT", "VK_HOME", "VK_END", "VK_PAGE_UP", "VK_PAGE_DOWN", "VK_UP", "VK_DOWN", "VK_LEFT",
			"VK_RIGHT", "VK_F1", "VK_F2", "VK_F3", "VK_F4", "VK_F5", "VK_F6", "VK_F7", "VK_F8", "VK_F9",
			"VK_F10", "VK_F11", "VK_F12", "VK_WINDOWS", "VK_PRINTSCREEN" };

	private static HashMap vkMap;
	private static ArrayList allKeys;
	private static ArrayList commonKeys;

	private static synchronized void init() {
		if (vkMap != null) {
			return;
		}
		vkMap = new HashMap();
		allKeys = new ArrayList();
		commonKeys = new ArrayList();
		Field[] fields = KeyEvent.class.getFields();
		for (int i = 0; i < fields.length; i++) {
			Field f = fields[i];
			if (f.getName().startsWith("VK_") && f.getType() == int.class && Modifier.isStatic(f.getModifiers())) {
				try {
					int code = f.getInt(null);
					vkMap.put(f.getName(), Integer.valueOf(code));
					allKeys.add(new String[] { f.getName(), KeyEvent.getKeyText(code) });
				} catch (IllegalAccessException e) {
				}
			}
		}
		for (int i = 0; i < COMMON.length; i++) {
			commonKeys.add(new String[] { COMMON[i], KeyEvent.getKeyText(((Integer) vkMap.get(COMMON[i])).intValue()) });
		}
	}

	public static HashMap getVkMap() {
		init();
		return vkMap;
	}

	public static ArrayList getCommonKeys() {
		init();
		return commonKeys;
	}

	public static ArrayList getAllKeys() {
		init();
		return allKeys;
	}
}
