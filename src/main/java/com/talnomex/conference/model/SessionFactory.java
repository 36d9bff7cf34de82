/*
 * Turns session lists into the views the app needs: it groups sessions by calendar day, filters
 * favourites, and loads a cached list from session.json in the content directory. Favourite flags
 * live in preferences under the key "SESS_" plus the session id, where 1 means favourite.
 * setSessionFavourite writes these flags, and getFavouritesSession and isSessionFavourite read
 * them.
 */
package com.talnomex.conference.model;

import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
import com.talnomex.conference.App;
import com.talnomex.conference.parser.JSonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SessionFactory {

	/**
	 * Groups sessions by the month and day of month of their start date; the year is not compared.
	 * temp is the group being filled, and earlier groups are checked when a different day appears.
	 * Example with A on Jun 1, B on Jun 1, C on Jun 2 and D on Jun 1: A and B fill temp, C closes
	 * [A,B] and starts [C], D joins [A,B], and at the last index [C] is added, giving
	 * [[A,B,D],[C]]. Empty input returns an empty list.
	 */
	public static List<List<Session>> getSortSession(List<Session> sessionList) {

		List<List<Session>> outerSessionList = new ArrayList<List<Session>>();
		List<Session> temp = new ArrayList<Session>();

		for (int i = 0; i < sessionList.size(); i++) {
			if (temp.size() == 0) {
				temp.add(sessionList.get(i));

				if (i == sessionList.size() - 1) {
					outerSessionList.add(temp);
				}
			} else {
				Calendar date1 = Calendar.getInstance();
				Calendar date2 = Calendar.getInstance();

				date1.setTime(temp.get(0).getStartDate());
				date2.setTime(sessionList.get(i).getStartDate());

				if ((date1.get(Calendar.MONTH) == date2.get(Calendar.MONTH))
						&& (date1.get(Calendar.DAY_OF_MONTH) == date2
								.get(Calendar.DAY_OF_MONTH))) {
					temp.add(sessionList.get(i));

					if (i == sessionList.size() - 1) {
						outerSessionList.add(temp);
					}
				} else {

					boolean isAdded = false;

					for (List<Session> sl : outerSessionList) {
						Calendar date3 = Calendar.getInstance();
						Calendar date4 = Calendar.getInstance();

						date3.setTime(sl.get(0).getStartDate());
						date4.setTime(sessionList.get(i).getStartDate());
						if ((date3.get(Calendar.MONTH) == date4
								.get(Calendar.MONTH))
								&& (date3.get(Calendar.DAY_OF_MONTH) == date4
										.get(Calendar.DAY_OF_MONTH))) {
							sl.add(sessionList.get(i));
							isAdded = true;
						}
					}

					if (!isAdded) {
						outerSessionList.add(temp);
						temp = new ArrayList<Session>();
						temp.add(sessionList.get(i));
					}

					if (i == sessionList.size() - 1) {
						outerSessionList.add(temp);
					}
				}
			}

		}

		return outerSessionList;
	}
	
	public static List<Session> getFavouritesSession(List<Session> sessionList) {
		List<Session> res = new ArrayList<Session>();
		for (int i = 0; i < sessionList.size(); i++) {
			Session session = sessionList.get(i);
			int fav = PreferencesUtil.getInt("SESS_" + session.getId());
			if (fav == 1)
				res.add(session);
		}
		
		return res;
	}
	
	/**
	 * Returns the parsed list only when it is non-null and non-empty. A missing file, a
	 * FileNotFoundException or an empty parse all give null.
	 */
	public static List<Session> getOfflineSession() {
		String path = SDCardUtil.getContentDir(App.getContext()) + "/session.json";
		File file = new File(path);
		if (file.exists()) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] b = new byte[1024];

				int readNum;
				try {
					// An IOException during reading ends the loop, and the bytes read so far are
					// still parsed.
					while ((readNum = fis.read(b)) != -1) {
						bos.write(b, 0, readNum);
						System.out.println("read " + readNum + " bytes,");
					}
				} catch (IOException e) {
				}
				byte[] bytes = bos.toByteArray();
				
				JSonParser parser = new JSonParser();
				List<Session> sessionList = parser.getSessionList(bytes);
				if (sessionList != null && sessionList.size() > 0)
					return sessionList;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return null;
	}
	
	public static boolean isSessionFavourite(Session s) {
		int fav = PreferencesUtil.getInt("SESS_" + s.getId());
		if (fav == 1)
			return true;
		
		return false;
	}
	
	public static void setSessionFavourite(Session s, boolean fav) {
		PreferencesUtil.putInt("SESS_" + s.getId(), fav ? 1 : 0);
	}
}
