/*
 * Turns the conference web service's JSON replies into model objects such as sessions, people,
 * event info, feedback, news, messages, questions and event configuration. Almost every parser
 * follows the same path: the reply bytes go through WebServiceClient.convertResponseToString,
 * isValid(String) checks that the envelope's "success" equals 1, the "data" member is read, and
 * any exception is printed and turned into null or a sentinel value. Sessions, event info,
 * feedback, news and slide decks also compare a version stored in PreferencesUtil with the reply's
 * and, on a match, parse a JSON copy kept in SDCardUtil.getContentDir instead. Those copies are
 * rewritten and registered with SDCardManager. Parsed results are also pushed into App (person
 * map, session list, event info, feedback, slide decks), so preferences, content files and App are
 * the only state the methods share.
 */
package com.talnomex.conference.parser;

import android.graphics.Color;

import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardManager;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.Util;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.App;
import com.talnomex.conference.model.Config;
import com.talnomex.conference.model.ConfigEvent;
import com.talnomex.conference.model.ConnectionError;
import com.talnomex.conference.model.Contact;
import com.talnomex.conference.model.Conversation;
import com.talnomex.conference.model.Err;
import com.talnomex.conference.model.EventInfo;
import com.talnomex.conference.model.Feedback;
import com.talnomex.conference.model.Message;
import com.talnomex.conference.model.News;
import com.talnomex.conference.model.Notification;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.model.Place;
import com.talnomex.conference.model.Question;
import com.talnomex.conference.model.QuestionClosed;
import com.talnomex.conference.model.QuestionOpen;
import com.talnomex.conference.model.Rate;
import com.talnomex.conference.model.Session;
import com.talnomex.conference.model.SignData;
import com.talnomex.conference.model.SlideDeck;
import com.talnomex.conference.model.Sponsor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no fields, so calls keep no state of their own between them and the order of calls only
 * matters through preferences, cached files and App.
 */
public class JSonParser {

	/**
	 * Returns true only when the text parses as JSON and its integer "success" is exactly 1. For
	 * example {"success":1} gives true, {"success":0,"error":{}} gives false, and text that is not
	 * JSON or lacks "success" gives false after printing the stack trace.
	 */
	public boolean isValid(String result){
		boolean valid=true;
		try{
			JSONObject jResult = new JSONObject(result);
			int success = jResult.getInt("success");
			if(success!=1){
				// The error object is fetched but not used. The result is false whether or not it
				// is present, because a missing "error" key only sends control to the catch, which
				// also sets false.
				JSONObject jError = jResult.getJSONObject("error");
				valid=false;
			}
		}catch (JSONException e) {
			e.printStackTrace();
			valid=false;
		}
		return valid;
	}
	
	/**
	 * Returns null when the reply succeeded. Otherwise it builds an Err from error.code and
	 * error.message; for example {"success":0,"error":{"code":5,"message":"x"}} yields Err(5,"x").
	 */
	public Err isError(String result){
		Err err=null;
		try{
			JSONObject jResult = new JSONObject(result);
			int success = jResult.getInt("success");
			// A failed reply whose "error" object, "code" or "message" is missing also returns
			// null, because the JSONException is caught. Null therefore means "no readable error",
			// not strictly success.
			if(success!=1){
				JSONObject jError = jResult.getJSONObject("error");
				String msg = jError.getString("message");
				int code = jError.getInt("code");
				err = new Err(code, msg);
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}
		return err;
	}
	
	/**
	 * Decodes the bytes with WebServiceClient.convertResponseToString and delegates to
	 * isError(String). A decoding failure is printed and gives null, the same as a successful
	 * reply.
	 */
	public Err isError(byte[] result){
		Err error = null;
		try {
			String resultString = WebServiceClient.convertResponseToString(result);
			error=isError(resultString);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		return error;
	}
	
	/**
	 * Applies the same success==1 rule as isValid(String) to raw bytes. Both a decoding failure
	 * and a JSON failure fall through to the final false.
	 */
	public boolean isValid(byte[] result){
		try{
			String resultString = WebServiceClient.convertResponseToString(result);
			JSONObject jResult = new JSONObject(resultString);
			int success = jResult.getInt("success");
			if(success!=1){
				JSONObject jError = jResult.getJSONObject("error");
				return false;
			}else{
				return true;
			}
		}catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Never returns null. If decoding or parsing fails, the ConnectionError keeps whatever values
	 * its constructor gave it.
	 */
	public ConnectionError getError(byte[] result){
		ConnectionError error = new ConnectionError();
		try{
			String resultString = WebServiceClient.convertResponseToString(result);
			JSONObject jResult = new JSONObject(resultString);
			JSONObject jError = jResult.getJSONObject("error");
			// Code is set before message, so a reply with "code" but no "message" leaves the code
			// filled in and the message at its initial value.
			error.setCode(jError.getInt("code"));
			error.setMessage(jError.getString("message"));
		}catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}catch (JSONException e) {
			e.printStackTrace();
		}
		return error;
	}
	
	/**
	 * Takes an already decoded string and reads data.use. Only the value 1 gives true; any other
	 * number, a missing key or unparsable text gives false.
	 */
	public boolean usePin(String resultString){
		boolean valid=true;
		// Every call writes the raw reply to standard error before parsing.
		System.err.println("resultString: "+resultString);
		try{
			JSONObject jResult = new JSONObject(resultString);
			JSONObject jData = jResult.getJSONObject("data");
			int usePin = jData.getInt("use");
			if(usePin!=1){
				valid=false;
			}
		}catch (Exception e) {
			e.printStackTrace();
			valid=false;
		}
		return valid;
	}
	
	/**
	 * Parses a push payload with a top-level "type" rather than the usual success/data envelope.
	 * The type decides which keys are read, and any missing key makes the whole method return
	 * null.
	 */
	public Notification getNotification (String resultString){
		// The payload goes through Util.getStringFromHtml before JSON parsing, so the JSON is read
		// from the converted text, not the raw string.
		resultString= Util.getStringFromHtml(resultString);
		System.err.println("resultString: "+resultString);
		try{
			JSONObject jResult = new JSONObject(resultString);
			int type = jResult.getInt("type");
			Notification notif = new Notification();
			notif.setType(type);
			// Type 1 needs person_id, person_name, message_body and avatar_timestamp. The
			// timestamp is read as an int and stored as the image timestamp.
			if(type==1){
				int personId = jResult.getInt("person_id");
				String personName = jResult.getString("person_name");
				String messageBody = jResult.getString("message_body");
				int imageTimestamp = jResult.getInt("avatar_timestamp");
				notif.setPersonId(personId);
				notif.setPersonName(personName);
				notif.setMessageBody(messageBody);
				notif.setImageTimestamp(imageTimestamp);
				return notif;
			}else if(type==2){
				int sessionId = jResult.getInt("session_id");
				int questionType = jResult.getInt("push_type");
				notif.setSessionId(sessionId);
				notif.setQuestionType(questionType);
				return notif;
			}else if(type==3){
				int newsId = jResult.getInt("news_id");
				String body = jResult.getString("body");
				notif.setBody(body);
				notif.setNewsId(newsId);
				return notif;
			}
			
		}catch (Exception e) {
			e.printStackTrace();
		}
		// Reached for any type other than 1, 2 or 3, and after any parse failure, so callers must
		// handle null.
		return null;
	}

	/**
	 * Returns true only when the reply is valid and both stored versions equal the reply's. For
	 * example, stored SESSION_VERSION 7 and PEOPLE_VERSION 3 against a reply with 7 and 4 gives
	 * false.
	 */
	public boolean isActualScheduleVersion(byte[] result){
		String resultString;
		try {
			resultString = WebServiceClient.convertResponseToString(result);
			JSONObject jResult = new JSONObject(resultString);
			// The JSON is parsed before the validity check, so unparsable text throws and goes to
			// the silent catch. Unlike the other methods, nothing is printed here.
			if(this.isValid(resultString)){
				int sessionVer = jResult.getInt("session_version");
				int peopleVer = jResult.getInt("people_version");
				if(PreferencesUtil.getInt("SESSION_VERSION")==sessionVer&&PreferencesUtil.getInt("PEOPLE_VERSION")==peopleVer){
					return true;
				}
			}
		} catch (Exception e) {

		}
		// Covers invalid replies, version mismatches and every exception alike.
		return false;
	}

	/**
	 * Builds Person objects from data.people and also registers each one in App.getPersonMap()
	 * under its id. Returns null if the reply is invalid or any required key is missing.
	 */
	public List<Person> getSpeakresList (byte[] result){
		List<Person> people = new ArrayList<Person>();
		String resultString;
		try {
			resultString = WebServiceClient.convertResponseToString(result);
			JSONObject jResult = new JSONObject(resultString);
			if(this.isValid(resultString)){
				JSONObject jData = jResult.getJSONObject("data");
				// These values and the "session" array are not used below, but reading them still
				// requires "session_version", "people_version" and data.session to be present;
				// without them the method returns null.
				int sessionVer = jResult.getInt("session_version");
				int peopleVer = jResult.getInt("people_version");
				JSONArray sessionsArray = jData.getJSONArray("session");
				JSONArray peopleArray = jData.getJSONArray("people");
				for(int g=0;g<peopleArray.length();g++){
					JSONObject jObj = peopleArray.getJSONObject(g);
					int id = jObj.getInt("person_id");
					String firstName = jObj.getString("person_first_name");
					String lastName = jObj.getString("person_last_name");
					String personPosition = jObj.getString("person_position");
					String companyName = jObj.getString("person_company_name");
					String desc = jObj.getString("person_description");
					int type = jObj.getInt("person_type");
					String email = jObj.getString("person_email");
					String phone = jObj.getString("person_phone");
					// Unlike getPerson and getPeopleSearch, these strings are stored as received,
					// without Util.getStringFromHtml.
					Person person = new Person(id, firstName, lastName, personPosition, companyName, desc, type, email, phone);

					// The four visibility flags are optional. When a key is absent the setter is
					// skipped and the Person keeps its constructor default; when present, only the
					// value 1 counts as true.
					if(jObj.has("is_email_public")){
						int isEmailPublic = jObj.getInt("is_email_public");
						person.setEmailPublic(isEmailPublic==1);
					}
					if(jObj.has("is_phone_public")){
						int isPhonePublic = jObj.getInt("is_phone_public");
						person.setPhonePublic(isPhonePublic==1);
					}
					if(jObj.has("is_password_set")){
						int isPasswordSet = jObj.getInt("is_password_set");
						person.setPasswordSet(isPasswordSet==1);
					}
					if(jObj.has("is_privatemsg_public")){
						int isPrivateMsgPublic = jObj.getInt("is_privatemsg_public");
						person.setPrivateMsgPublic(isPrivateMsgPublic==1);
					}
					// The map entry is written before the list entry. A later record with the same
					// id replaces the map entry, while the returned list keeps both. If parsing
					// fails midway, entries already put into the map stay there.
					App.getPersonMap().put(id, person);
					people.add(person);
				}
				return people;
			}
		} catch (Exception e) {
			e.printStackTrace();
        }
        // Reached when isValid fails or after any exception. In the exception case the map may
        // already hold part of the people.
        return null;
	}
	
	/**
	 * Parses sessions and, through getSpeakresList, people from one combined reply. It uses
	 * version numbers to decide whether each part comes from the reply or from the cached
	 * session.json and speakers.json. The reply's versions are stored, cache files are rewritten
	 * only for the parts taken from the reply, and the list is published with App.setSessionList.
	 */
	public List<Session> getSessionList (byte[] result){
		List<Session> sessions = new ArrayList<Session>();
		String resultString;
		try {
			boolean isFromFileSession=false;
			boolean isFromFileSpeakers=false;
			// People and sessions travel in the same payload, so the reply bytes are the default
			// source for getSpeakresList until a cached speakers.json replaces them.
			byte[] bytesSpeakers=result;
			resultString = WebServiceClient.convertResponseToString(result);
			JSONObject jResult = new JSONObject(resultString);
			if(this.isValid(resultString)){
				JSONObject jData = jResult.getJSONObject("data");
				int sessionVer = jResult.getInt("session_version");
				int peopleVer = jResult.getInt("people_version");
				// Example: stored SESSION_VERSION 7 and reply session_version 7 means the session
				// part is read from session.json and favourites later come from preferences. A
				// reply with 8 stores 8 and the reply itself is parsed and later written to
				// session.json.
				if(PreferencesUtil.getInt("SESSION_VERSION")==sessionVer){
					isFromFileSession=true;
					System.err.println("from file");
					String filename = SDCardUtil.getContentDir(App.getContext())+"/session.json";
					File file = new File(filename);
					if(file.exists()){
						FileInputStream fis = new FileInputStream(file);
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						byte[] buf = new byte[1024];
						try {
							// Copies the file in chunks of up to 1024 bytes; read returns -1 at
							// end of file, which ends the loop.
							for (int readNum; (readNum = fis.read(buf)) != -1;) {
								// Writes to this byte array output stream
								bos.write(buf, 0, readNum);
								System.out.println("read " + readNum + " bytes,");
							}
						} catch (IOException ex) {
							// A read error is rethrown after the finally closes the stream, so it
							// reaches the outer catch and the method returns null.
							throw ex;
						} finally {
							fis.close();
						}

						// Both result and jData now come from the file. The cached JSON is only
						// parsed for its "data" and version, not checked again with isValid.
						result = bos.toByteArray();
						resultString = WebServiceClient.convertResponseToString(result);
						JSONObject jFileResult = new JSONObject(resultString);
						jData = jFileResult.getJSONObject("data");
						sessionVer = jFileResult.getInt("session_version");
					}
				}else{
					// Storing the new version here means the next call with the same version takes
					// the cached-file branch.
					PreferencesUtil.putInt("SESSION_VERSION", sessionVer);
				}
				// Same version comparison for people, using PEOPLE_VERSION and speakers.json.
				if(PreferencesUtil.getInt("PEOPLE_VERSION")==peopleVer){
					String filenamePeople = SDCardUtil.getContentDir(App.getContext())+"/speakers.json";
					File filePeople = new File(filenamePeople);
					if(filePeople.exists()){
						FileInputStream fis = new FileInputStream(filePeople);
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						byte[] buf = new byte[1024];
						try {
							for (int readNum; (readNum = fis.read(buf)) != -1;) {
								// Writes to this byte array output stream
								bos.write(buf, 0, readNum);
								System.out.println("read " + readNum + " bytes,");
							}
						}
						catch (IOException ex) {
						} finally {
							fis.close();
						}
						// If a read error happened above, it was swallowed, and the bytes read up
						// to that point are used.
						bytesSpeakers = bos.toByteArray();
						isFromFileSpeakers=true;
					}
				}else{
					PreferencesUtil.putInt("PEOPLE_VERSION", peopleVer);
				}
				// Called only for its side effect of filling App.getPersonMap(); the returned list
				// is dropped. The sessions refer to speakers only by id.
				this.getSpeakresList(bytesSpeakers);
				JSONArray sessionsArray = jData.getJSONArray("session");
				for(int h=0;h<sessionsArray.length();h++){
					JSONObject jObj = sessionsArray.getJSONObject(h);
					int id = jObj.getInt("session_id");
					String title = Util.getStringFromHtml(jObj.getString("session_title"));
					String subtitle = Util.getStringFromHtml(jObj.getString("session_subtitle"));
					// The reply's favourite flag is used only for a fresh reply, where it is saved
					// as SESS_<id>. When sessions come from the cache, the per-session preference
					// wins, so locally stored favourites survive cached loads.
					int isFavourite = jObj.getInt("session_is_favourite");
					if(isFromFileSession){
						isFavourite = PreferencesUtil.getInt("SESS_"+id);
					}else{
						PreferencesUtil.putInt("SESS_"+id, isFavourite);
					}
					boolean isFav=false;
					if(isFavourite==1){
						isFav=true;
					}
					// Dates must match "yyyy-MM-dd HH:mm" exactly. A ParseException on any session
					// aborts the whole list and returns null.
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
					String startDateS = jObj.getString("session_start_date");
					String endDateS = jObj.getString("session_end_date");
					Date startDate = dateFormat.parse(startDateS);
					Date endDate = dateFormat.parse(endDateS);
					String address = Util.getStringFromHtml(jObj.getString("session_address"));
					JSONArray speakersArray = jObj.getJSONArray("session_speakers");
					List<Integer> speakersIds = new ArrayList<Integer>();
					// Speaker ids arrive as strings and are parsed with Integer.parseInt. A
					// non-numeric entry throws NumberFormatException, which also ends in null.
					for(int i=0;i<speakersArray.length();i++){
						speakersIds.add(Integer.parseInt(speakersArray.getString(i)));
					}
					int questions = jObj.getInt("session_questions_count");
					Session session = new Session(id, Util.getStringFromHtml(title), Util.getStringFromHtml(subtitle), isFav, startDate, endDate, Util.getStringFromHtml(address), speakersIds, questions);
					sessions.add(session);
				}
				// Only a fresh session part is cached; after a cached load the existing
				// session.json is left as it was.
				if(!isFromFileSession){
					try {
						// Stream for holding the data.
						ByteArrayOutputStream buffer = new ByteArrayOutputStream();

						// Here result still holds the reply bytes, which carry both sessions and
						// people, so session.json stores the whole payload.
						buffer.write(result);

						FileOutputStream out = null;
						File file=null;
						try {
							String filename = SDCardUtil.getContentDir(App.getContext())+"/session.json";
							file = new File(filename);
							out = new FileOutputStream(file);
							// Trigger ByteArrayOutputStream to write the
							// data to the file.
							buffer.writeTo(out);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
						// Registering the file with SDCardManager happens before the stream is
						// flushed and closed. Any failure in this block is printed and the parsed
						// sessions are still returned.
						SDCardManager.getInstance().addFile(file);
						out.flush();
						out.close();
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}
					catch(Exception e){
						e.printStackTrace();
					}
				}
				// Writes speakers.json unless the people part came from that file. When the people
				// version differs, bytesSpeakers is the full reply, as with session.json.
				if(!isFromFileSpeakers){
					try {
						// Stream for holding the data.
						ByteArrayOutputStream buffer = new ByteArrayOutputStream();
						buffer.write(bytesSpeakers);
						FileOutputStream out = null;
						File file=null;
						try {
							String filename = SDCardUtil.getContentDir(App.getContext())+"/speakers.json";
							file = new File(filename);
							out = new FileOutputStream(file);
							// Trigger ByteArrayOutputStream to write the
							// data to the file.
							buffer.writeTo(out);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
						SDCardManager.getInstance().addFile(file);
						out.flush();
						out.close();
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}
					catch(Exception e){
						e.printStackTrace();
					}
				}
				// The list is published to App before being returned, so other code reading App
				// sees the same list the caller gets.
				App.setSessionList(sessions);
				return sessions;
			}
		} catch (Exception e) {
			e.printStackTrace();
        }
        return null;
	}
	
	/**
	 * Parses the reply directly without any version comparison or cache read. Both source flags
	 * stay false, so each session's favourite flag is saved as SESS_<id> and both cache files are
	 * overwritten with the reply bytes.
	 */
	public List<Session> getSessionList (byte[] result, boolean readFromWebService){
		List<Session> sessions = new ArrayList<Session>();
		String resultString;
		try {
			boolean isFromFileSession=false;
			boolean isFromFileSpeakers=false;
			byte[] bytesSpeakers=result;
			resultString = WebServiceClient.convertResponseToString(result);
			JSONObject jResult = new JSONObject(resultString);
			if(this.isValid(resultString)){
				JSONObject jData = jResult.getJSONObject("data");
				int sessionVer = jResult.getInt("session_version");
				int peopleVer = jResult.getInt("people_version");
				// Fills App.getPersonMap() from the same reply before the sessions are parsed.
				this.getSpeakresList(bytesSpeakers);
				JSONArray sessionsArray = jData.getJSONArray("session");
				for(int h=0;h<sessionsArray.length();h++){
					JSONObject jObj = sessionsArray.getJSONObject(h);
					int id = jObj.getInt("session_id");
					String title = Util.getStringFromHtml(jObj.getString("session_title"));
					String subtitle = Util.getStringFromHtml(jObj.getString("session_subtitle"));
					int isFavourite = jObj.getInt("session_is_favourite");
					if(isFromFileSession){
						isFavourite = PreferencesUtil.getInt("SESS_"+id);
					}else{
						PreferencesUtil.putInt("SESS_"+id, isFavourite);
					}
					boolean isFav=false;
					if(isFavourite==1){
						isFav=true;
					}
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
					String startDateS = jObj.getString("session_start_date");
					String endDateS = jObj.getString("session_end_date");
					Date startDate = dateFormat.parse(startDateS);
					Date endDate = dateFormat.parse(endDateS);
					String address = Util.getStringFromHtml(jObj.getString("session_address"));
					JSONArray speakersArray = jObj.getJSONArray("session_speakers");
					List<Integer> speakersIds = new ArrayList<Integer>();
					for(int i=0;i<speakersArray.length();i++){
						speakersIds.add(Integer.parseInt(speakersArray.getString(i)));
					}
					int questions = jObj.getInt("session_questions_count");
					Session session = new Session(id, Util.getStringFromHtml(title), Util.getStringFromHtml(subtitle), isFav, startDate, endDate, Util.getStringFromHtml(address), speakersIds, questions);
					sessions.add(session);
				}
				if(!isFromFileSession){
					try {
						ByteArrayOutputStream buffer = new ByteArrayOutputStream();
						buffer.write(result);
						FileOutputStream out = null;
						File file = null;
						try {
							String filename = SDCardUtil.getContentDir(App.getContext())+"/session.json";
							file = new File(filename);
							out = new FileOutputStream(file);
							buffer.writeTo(out);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
						SDCardManager.getInstance().addFile(file);
						out.flush();
						out.close();
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}
					catch(Exception e){
						e.printStackTrace();
					}
				}
				if(!isFromFileSpeakers){
					try {
						ByteArrayOutputStream buffer = new ByteArrayOutputStream();
						buffer.write(bytesSpeakers);
						FileOutputStream out = null;
						File file=null;
						try {
							String filename = SDCardUtil.getContentDir(App.getContext())+"/speakers.json";
							file = new File(filename);
							out = new FileOutputStream(file);
							buffer.writeTo(out);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
						SDCardManager.getInstance().addFile(file);
						out.flush();
						out.close();
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}
					catch(Exception e){
						e.printStackTrace();
					}
				}
				App.setSessionList(sessions);
				return sessions;
			}
		} catch (Exception e) {
			e.printStackTrace();
        }
        return null;
	}
	
	/**
	 * Returns data.favourite from a valid reply, or -1 when the reply is invalid or unreadable.
	 */
	public int getFavouriteResponse (byte[] result){
		String resultString;
		try {
			resultString = WebServiceClient.convertResponseToString(result);
			JSONObject jResult = new JSONObject(resultString);
			if(this.isValid(resultString)){
				JSONObject jData = jResult.getJSONObject("data");
				int favourite  = jData.getInt("favourite");
				return favourite;
			}
		} catch (Exception e) {
			e.printStackTrace();
        }
        return -1;
	}

	/**
	 * Parses the "about", "directions", "contacts" and "sponsors" sections into an EventInfo, with
	 * a version check against EVENT_INFO_VERSION that can switch parsing to the cached
	 * eventinfo.json. Whichever bytes were parsed are written back to that file, and the result is
	 * published with App.setEventInfo.
	 */
	public EventInfo getEventInfo(byte[] result){
		String resultString;
		try {
			resultString = WebServiceClient.convertResponseToString(result);
			JSONObject jResult = new JSONObject(resultString);
			if(this.isValid(resultString)){
				Integer eventInfoVer = jResult.getInt("version");
				JSONObject jData = jResult.getJSONObject("data");
				// A new version is stored and the reply is parsed. With an equal version the
				// cached eventinfo.json is used if it exists; otherwise the reply is used anyway.
				if(eventInfoVer!=null&&PreferencesUtil.getInt("EVENT_INFO_VERSION")!=eventInfoVer){
					PreferencesUtil.putInt("EVENT_INFO_VERSION", eventInfoVer);
				}else{
					// Same chunked read as elsewhere. A read error is swallowed, so a partly read
					// file then fails JSON parsing and the method returns null.
					String filename = SDCardUtil.getContentDir(App.getContext())+"/eventinfo.json";
					File file = new File(filename);
					if(file.exists()){
						FileInputStream fis = new FileInputStream(file);
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						byte[] buf = new byte[1024];
						try {
							for (int readNum; (readNum = fis.read(buf)) != -1;) {
								// Writes to this byte array output stream
								bos.write(buf, 0, readNum);
								System.out.println("read " + readNum + " bytes,");
							}
						} catch (IOException ex) {
						}

						// From here on, result holds the file bytes, so the write-back below
						// rewrites eventinfo.json with its own content.
						result = bos.toByteArray();
						resultString = WebServiceClient.convertResponseToString(result);
						JSONObject jFileResult = new JSONObject(resultString);
						jData = jFileResult.getJSONObject("data");
						eventInfoVer = jFileResult.getInt("version");
					}
				}
				EventInfo eventInfo = new EventInfo();
				// All three objects and the "sponsors" array are required; a missing one returns
				// null for the whole EventInfo.
				JSONObject about = jData.getJSONObject("about");
				eventInfo.setTitle(Util.getStringFromHtml(about.getString("title")));
				eventInfo.setDetails(Util.getStringFromHtml(about.getString("details")));
				JSONObject directions = jData.getJSONObject("directions");
				eventInfo.setPlacesInfo(Util.getStringFromHtml(directions.getString("places_info")));
				// Places keep their list order. Latitude, longitude and URL are kept as the raw
				// strings, while the text fields pass through Util.getStringFromHtml.
				JSONArray placesList = directions.getJSONArray("places");
				eventInfo.setPlaces(new ArrayList<Place>());
				for(int h=0;h<placesList.length();h++){
					Place place=new Place();
					JSONObject jPlace = placesList.getJSONObject(h);
					place.setId(jPlace.getInt("place_id"));
					place.setName(Util.getStringFromHtml(jPlace.getString("place_name")));
					place.setDescription(Util.getStringFromHtml(jPlace.getString("place_description")));
					place.setAddress(Util.getStringFromHtml(jPlace.getString("place_address")));
					place.setLat(jPlace.getString("place_lat"));
					place.setLon(jPlace.getString("place_lon"));
					place.setEmail(Util.getStringFromHtml(jPlace.getString("place_email")));
					place.setPhone(Util.getStringFromHtml(jPlace.getString("place_phone")));
					place.setUrl(jPlace.getString("place_url"));
					eventInfo.getPlaces().add(place);
				}
				JSONObject contacts = jData.getJSONObject("contacts");
				eventInfo.setContactInfo(Util.getStringFromHtml(contacts.getString("contact_info")));
				JSONArray contactList = contacts.getJSONArray("contacts");
				eventInfo.setContacts(new ArrayList<Contact>());
				for(int h=0;h<contactList.length();h++){
					Contact contact=new Contact();
					JSONObject jContact = contactList.getJSONObject(h);
					contact.setId(jContact.getInt("contact_id"));
					contact.setName(Util.getStringFromHtml(jContact.getString("contact_name")));
					contact.setEmail(Util.getStringFromHtml(jContact.getString("contact_email")));
					contact.setPhone(Util.getStringFromHtml(jContact.getString("contact_phone")));
					eventInfo.getContacts().add(contact);
				}
				// Each sponsor group becomes its own inner list. The group's "name" is copied onto
				// every sponsor in it, so the grouping survives if the lists are flattened.
				// Sponsor strings are not passed through Util.getStringFromHtml.
				JSONArray sponsors = jData.getJSONArray("sponsors");
				eventInfo.setLeadSponsors(new ArrayList<List<Sponsor>>());
				for(int m=0;m<sponsors.length();m++){
					JSONObject sponsorsGroup = sponsors.getJSONObject(m);
					String name =  sponsorsGroup.getString("name");
					JSONArray leadSponsorList = sponsorsGroup.getJSONArray("list");
					List<Sponsor>listSponsors= new ArrayList<Sponsor>();
					for(int h=0;h<leadSponsorList.length();h++){
						Sponsor sponsor=new Sponsor();
						JSONObject jSponsor = leadSponsorList.getJSONObject(h);
						sponsor.setId(jSponsor.getInt("sponsor_id"));
						sponsor.setName(jSponsor.getString("sponsor_name"));
						sponsor.setDescription(jSponsor.getString("sponsor_description"));
						sponsor.setEmail(jSponsor.getString("sponsor_email"));
						sponsor.setPhone(jSponsor.getString("sponsor_phone"));
						sponsor.setUrl(jSponsor.getString("sponsor_url"));
						// sponsor_is_main is passed on as the integer from the reply, not turned
						// into a boolean.
						sponsor.setIsMain(jSponsor.getInt("sponsor_is_main"));
						sponsor.setGroupName(name);
						listSponsors.add(sponsor);
					}
					eventInfo.getLeadSponsors().add(listSponsors);
				}
				// Failures while writing the cache are printed and ignored, so the parsed
				// EventInfo is still stored in App and returned.
				try {
					// Stream for holding the data.
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();

					buffer.write(result);

					FileOutputStream out = null;
					File file=null;
					try {
						String filename = SDCardUtil.getContentDir(App.getContext())+"/eventinfo.json";
						file = new File(filename);
						out = new FileOutputStream(file);
						// Trigger ByteArrayOutputStream to write the
						// data to the file.
						buffer.writeTo(out);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					SDCardManager.getInstance().addFile(file);
					out.flush();
					out.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
				catch(Exception e){
					e.printStackTrace();
				}
				App.setEventInfo(eventInfo);
				return eventInfo;
			}
		} catch (Exception e) {
			e.printStackTrace();
        }
        return null;
	}
	
	/**
	 * Parses overall and additional closed and open questions plus panel ratings into a Feedback.
	 * It may use feedback.json in place of the reply, writes the parsed bytes back to that file,
	 * and publishes the result with App.setFeedback.
	 */
	public Feedback getFeedback(byte[] result){
		String resultString;
		try {
			resultString = WebServiceClient.convertResponseToString(result);
			JSONObject jResult = new JSONObject(resultString);
			if(this.isValid(resultString)){
				// The version is a fixed local value, not read from the reply. When the stored
				// FEEDBACK_VERSION differs from 2, the value 1 is stored and the reply is parsed;
				// otherwise feedback.json, if present, replaces jData.
				Integer feedbackVer = 2;
				JSONObject jData = jResult.getJSONObject("data");
				if(feedbackVer!=null&&PreferencesUtil.getInt("FEEDBACK_VERSION")!=feedbackVer){
					PreferencesUtil.putInt("FEEDBACK_VERSION", feedbackVer-1);
				}else{
					// The file is parsed only for "data"; it is not checked with isValid.
					String filename = SDCardUtil.getContentDir(App.getContext())+"/feedback.json";
					File file = new File(filename);
					if(file.exists()){
						FileInputStream fis = new FileInputStream(file);
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						byte[] buf = new byte[1024];
						try {
							for (int readNum; (readNum = fis.read(buf)) != -1;) {
								// Writes to this byte array output stream
								bos.write(buf, 0, readNum);
								System.out.println("read " + readNum + " bytes,");
							}
						} catch (IOException ex) {
						}

						result = bos.toByteArray();
						resultString = WebServiceClient.convertResponseToString(result);
						JSONObject jFileResult = new JSONObject(resultString);
						jData = jFileResult.getJSONObject("data");	
						feedbackVer = 1;
					}
				}
				Feedback feedback = new Feedback();
				// The "overall_assessment" and "additional_questions" objects each need both a
				// "closed_questions" and an "open_questions" array.
				JSONObject overall = jData.getJSONObject("overall_assessment");
				JSONArray overallClosed = overall.getJSONArray("closed_questions");
				feedback.setOverallAssessmentClosedQuestions(new ArrayList<QuestionClosed>());
				for(int h=0;h<overallClosed.length();h++){
					QuestionClosed q = new QuestionClosed();
					JSONObject jQ = overallClosed.getJSONObject(h);
					q.setId(jQ.getInt("question_id"));
					q.setText(Util.getStringFromHtml(jQ.getString("question_text")));
					// Closed questions carry an integer answer; open questions below carry a text
					// answer passed through Util.getStringFromHtml.
					q.setAnswer(jQ.getInt("question_answer"));
					feedback.getOverallAssessmentClosedQuestions().add(q);
				}
				JSONArray overallOpen = overall.getJSONArray("open_questions");
				feedback.setOverallAssessmentOpenQuestions(new ArrayList<QuestionOpen>());
				for(int h=0;h<overallOpen.length();h++){
					QuestionOpen q = new QuestionOpen();
					JSONObject jQ = overallOpen.getJSONObject(h);
					q.setId(jQ.getInt("question_id"));
					q.setText(Util.getStringFromHtml(jQ.getString("question_text")));
					q.setAnswer(Util.getStringFromHtml(jQ.getString("question_answer")));
					feedback.getOverallAssessmentOpenQuestions().add(q);
				}
				JSONObject additional = jData.getJSONObject("additional_questions");
				JSONArray additionalClosed = additional.getJSONArray("closed_questions");
				feedback.setAdditionalClosedQuestions(new ArrayList<QuestionClosed>());
				for(int h=0;h<additionalClosed.length();h++){
					QuestionClosed q = new QuestionClosed();
					JSONObject jQ = additionalClosed.getJSONObject(h);
					q.setId(jQ.getInt("question_id"));
					q.setText(Util.getStringFromHtml(jQ.getString("question_text")));
					q.setAnswer(jQ.getInt("question_answer"));
					feedback.getAdditionalClosedQuestions().add(q);
				}
				JSONArray additionalOpen = additional.getJSONArray("open_questions");
				feedback.setAdditionalOpenQuestions(new ArrayList<QuestionOpen>());
				for(int h=0;h<additionalOpen.length();h++){
					QuestionOpen q = new QuestionOpen();
					JSONObject jQ = additionalOpen.getJSONObject(h);
					q.setId(jQ.getInt("question_id"));
					q.setText(Util.getStringFromHtml(jQ.getString("question_text")));
					q.setAnswer(Util.getStringFromHtml(jQ.getString("question_answer")));
					feedback.getAdditionalOpenQuestions().add(q);
				}
				// Each rate panel maps session_id to the Rate id and question_rate to its rate.
				JSONArray ratePanels = jData.getJSONArray("rate_panels");
				feedback.setRatePanels(new ArrayList<Rate>());
				for(int h=0;h<ratePanels.length();h++){
					Rate r = new Rate();
					JSONObject jQ = ratePanels.getJSONObject(h);
					r.setId(jQ.getInt("session_id"));
					r.setRate(jQ.getInt("question_rate"));
					feedback.getRatePanels().add(r);
				}
				// Writes the bytes that were parsed, either the reply or the file contents, back
				// to feedback.json. Write errors are printed and do not stop the Feedback from
				// being published.
				try {
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();
					buffer.write(result);
					FileOutputStream out = null;
					File file=null;
					try {
						String filename = SDCardUtil.getContentDir(App.getContext())+"/feedback.json";
						file = new File(filename);
						out = new FileOutputStream(file);
						buffer.writeTo(out);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					SDCardManager.getInstance().addFile(file);
					out.flush();
					out.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
				catch(Exception e){
					e.printStackTrace();
				}
				
				App.setFeedback(feedback);
				return feedback;
			}
		} catch (Exception e) {
			e.printStackTrace();
        }
        return null;
	}
	
	/**
	 * Parses the "data" array of {date, content} items into News. It uses the same
	 * FEEDBACK_VERSION preference and fixed values as getFeedback, so each of the two methods
	 * changes what the other reads. The parsed bytes are cached in news.json.
	 */
	public List<News> getNews(byte[] result){
		String resultString;
		try {
			resultString = WebServiceClient.convertResponseToString(result);
			JSONObject jResult = new JSONObject(resultString);
			if(this.isValid(resultString)){
				Integer newsVer = 2;
				JSONArray jData = jResult.getJSONArray("data");
				// When the stored value differs from 2, 1 is stored and the reply is parsed;
				// otherwise news.json, if present, is parsed instead.
				if(newsVer!=null&&PreferencesUtil.getInt("FEEDBACK_VERSION")!=newsVer){
					PreferencesUtil.putInt("FEEDBACK_VERSION", newsVer-1);
				}else{
					String filename = SDCardUtil.getContentDir(App.getContext())+"/news.json";
					File file = new File(filename);
					if(file.exists()){
						FileInputStream fis = new FileInputStream(file);
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						byte[] buf = new byte[1024];
						try {
							for (int readNum; (readNum = fis.read(buf)) != -1;) {
								// Writes to this byte array output stream
								bos.write(buf, 0, readNum);
								System.out.println("read " + readNum + " bytes,");
							}
						} catch (IOException ex) {
						}

						result = bos.toByteArray();
						resultString = WebServiceClient.convertResponseToString(result);
						JSONObject jFileResult = new JSONObject(resultString);
						jData = jFileResult.getJSONArray("data");	
						newsVer = 1;
					}
				}
				List<News> news = new ArrayList<News>();
				for(int h=0;h<jData.length();h++){
					News n = new News();
					JSONObject jN = jData.getJSONObject(h);
					// The date is kept as the reply's string, not parsed, and only the content
					// goes through Util.getStringFromHtml.
					n.setDate(jN.getString("date"));
					n.setContent(Util.getStringFromHtml(jN.getString("content")));
					news.add(n);
				}
				// Unlike the other cached parsers, the news list is not published to App; it is
				// only returned.
				try {
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();
					buffer.write(result);
					FileOutputStream out = null;
					File file=null;
					try {
						String filename = SDCardUtil.getContentDir(App.getContext())+"/news.json";
						file = new File(filename);
						out = new FileOutputStream(file);
						buffer.writeTo(out);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					SDCardManager.getInstance().addFile(file);
					out.flush();
					out.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
				catch(Exception e){
					e.printStackTrace();
				}
				return news;
			}
		} catch (Exception e) {
			e.printStackTrace();
        }
        return null;
	}
	
	/**
	 * Returns data.used from a valid reply. An invalid or unreadable reply also returns 0, so a
	 * caller cannot tell 0 from a failure.
	 */
	public int checkPin(byte[] result) {
		String resultString;
		try {
			resultString = WebServiceClient.convertResponseToString(result);
			JSONObject jResult = new JSONObject(resultString);
			if (this.isValid(resultString)) {
				JSONObject jData = jResult.getJSONObject("data");
				int used = jData.getInt("used");
				return used;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;

	}

	/**
	 * Never returns null. On an invalid reply or any exception, a freshly constructed SignData is
	 * returned, with whatever its constructor sets.
	 */
	public SignData getSignData(byte[] result) {
		SignData data;
		String resultString;
		try {
			resultString = WebServiceClient.convertResponseToString(result);
			JSONObject jResult = new JSONObject(resultString);
			if (this.isValid(resultString)) {
				JSONObject jData = jResult.getJSONObject("data");
				data = new SignData();
				data.setId(jData.getInt("id"));
				data.setToken(jData.getString("token"));
				return data;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		data = new SignData();
		return data;
	}
	
	/**
	 * Reads one person from data. All text fields go through Util.getStringFromHtml and
	 * image_timestamp is required; null is returned on any failure.
	 */
	public Person getPerson(byte[] result) {
		Person person;
		String resultString;
		try {
			resultString = WebServiceClient.convertResponseToString(result);
			JSONObject jResult = new JSONObject(resultString);
			if (this.isValid(resultString)) {
				JSONObject data = jResult.getJSONObject("data");
				int id = data.getInt("person_id");
				String firstName = Util.getStringFromHtml(data.getString("person_first_name"));
				String lastName = Util.getStringFromHtml(data.getString("person_last_name"));
				String personPosition = Util.getStringFromHtml(data.getString("person_position"));
				String companyName = Util.getStringFromHtml(data.getString("person_company_name"));
				String desc = Util.getStringFromHtml(data.getString("person_description"));
				int type = data.getInt("person_type");
				String email = Util.getStringFromHtml(data.getString("person_email"));
				String phone = Util.getStringFromHtml(data.getString("person_phone"));
				// is_avatar_set is optional and defaults to 0 when absent.
				int avatar = 0;
				if(data.has("is_avatar_set")){
					avatar=data.getInt("is_avatar_set");
				}
				int imageTimestamp = data.getInt("image_timestamp");
				person = new Person(id, firstName, lastName, personPosition, companyName, desc, type, email, phone, avatar, imageTimestamp);
				if(data.has("is_email_public")){
					int isEmailPublic = data.getInt("is_email_public");
					person.setEmailPublic(isEmailPublic==1);
				}
				if(data.has("is_phone_public")){
					int isPhonePublic = data.getInt("is_phone_public");
					person.setPhonePublic(isPhonePublic==1);
				}
				if(data.has("is_password_set")){
					int isPasswordSet = data.getInt("is_password_set");
					person.setPasswordSet(isPasswordSet==1);
				}
				if(data.has("is_privatemsg_public")){
					int isPrivateMsgPublic = data.getInt("is_privatemsg_public");
					person.setPrivateMsgPublic(isPrivateMsgPublic==1);
				}
				return person;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Returns data.id, or -1 when the reply is invalid or unreadable.
	 */
	public int getSentMessageId(byte[] result) {
		String resultString;
		try {
			resultString = WebServiceClient.convertResponseToString(result);
			JSONObject jResult = new JSONObject(resultString);
			if (this.isValid(resultString)) {
				JSONObject jData = jResult.getJSONObject("data");
				int id = jData.getInt("id");
				return id;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * Parses the "data" array of slide decks, keyed by id and session_id. Versions are compared
	 * against SLIDE_DECKS_VERSION, the parsed bytes are cached in slidedecks.json, and the list is
	 * published with App.setSlideDecksList.
	 */
	public List<SlideDeck> getSlideDecks(byte[] result) {
		String resultString;
		try {
			resultString = WebServiceClient.convertResponseToString(result);
			// Here the whole reply string goes through Util.getStringFromHtml before parsing, and
			// isValid is given that converted string.
			resultString= Util.getStringFromHtml(resultString);
			JSONObject jResult = new JSONObject(resultString);
			if (this.isValid(resultString)) {
				Integer slideVer = jResult.getInt("version");
				JSONArray jData = jResult.getJSONArray("data");
				// A new version is stored and the reply is used. With an equal version,
				// slidedecks.json is read if present, and its contents are parsed without the HTML
				// conversion applied to the reply.
				if(slideVer!=null&&PreferencesUtil.getInt("SLIDE_DECKS_VERSION")!=slideVer){
					PreferencesUtil.putInt("SLIDE_DECKS_VERSION", slideVer);
				}else{
					String filename = SDCardUtil.getContentDir(App.getContext())+"/slidedecks.json";
					File file = new File(filename);
					if(file.exists()){
						FileInputStream fis = new FileInputStream(file);
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						byte[] buf = new byte[1024];
						try {
							for (int readNum; (readNum = fis.read(buf)) != -1;) {
								// Writes to this byte array output stream
								bos.write(buf, 0, readNum);
								System.out.println("read " + readNum + " bytes,");
							}
						} catch (IOException ex) {
						}

						result = bos.toByteArray();
						resultString = WebServiceClient.convertResponseToString(result);
						JSONObject jFileResult = new JSONObject(resultString);
						jData = jFileResult.getJSONArray("data");	
						slideVer = jFileResult.getInt("version");
					}
				}
				List<SlideDeck> slideDecks= new ArrayList<SlideDeck>();
				for(int h=0;h<jData.length();h++){
					SlideDeck slideDeck = new SlideDeck();
					JSONObject jSlideDeck = jData.getJSONObject(h);
					slideDeck.setSlideId(jSlideDeck.getInt("id"));
					slideDeck.setSessionId(jSlideDeck.getInt("session_id"));
					slideDecks.add(slideDeck);
				}
				try {
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();
					// result here is still the raw reply bytes, or the file bytes when the cache
					// was read, so the cached copy never holds the converted string.
					buffer.write(result);
					FileOutputStream out = null;
					File file=null;
					try {
						String filename = SDCardUtil.getContentDir(App.getContext())+"/slidedecks.json";
						file = new File(filename);
						out = new FileOutputStream(file);
						buffer.writeTo(out);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					SDCardManager.getInstance().addFile(file);
					out.flush();
					out.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
				catch(Exception e){
					e.printStackTrace();
				}
				App.setSlideDecksList(slideDecks);
				return slideDecks;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	
	/**
	 * Parses a list of messages from the "data" array and writes the raw reply to messages.json.
	 * The file is only written here, never read back, and no version is checked.
	 */
	public List<Message> getMessages(byte[] result) {
		String resultString;
		List<Message> messages = new ArrayList<Message>();
		try {
			resultString = WebServiceClient.convertResponseToString(result);
			JSONObject jResult = new JSONObject(resultString);
			if (this.isValid(resultString)) {
				JSONArray jData = jResult.getJSONArray("data");
				for(int g=0;g<jData.length();g++){
					JSONObject jObj = jData.getJSONObject(g);
					int id = jObj.getInt("id");
					long secondsAgo = jObj.getLong("secondsago");
					int tome  = jObj.getInt("tome");
					String msg = Util.getStringFromHtml(jObj.getString("message"));
					boolean bToMe=false;
					// Only tome==1 marks the message as addressed to the current user; any other
					// value counts as sent by them.
					if(tome==1){
						bToMe=true;
					}
					Message message = new Message(id, secondsAgo, bToMe, msg);
					messages.add(message);
				}
				// A failure while writing messages.json is printed and does not affect the
				// returned list.
				try {
					// Stream for holding the data.
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();

					buffer.write(result);

					FileOutputStream out = null;
					File file=null;
					try {
						String filename = SDCardUtil.getContentDir(App.getContext())+"/messages.json";
						file = new File(filename);
						out = new FileOutputStream(file);
						// Trigger ByteArrayOutputStream to write the
						// data to the file.
						buffer.writeTo(out);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					SDCardManager.getInstance().addFile(file);
					out.flush();
					out.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
				catch(Exception e){
					e.printStackTrace();
				}
				return messages;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Each conversation item needs secondsago, status, message and a nested "with" person. The raw
	 * reply is cached in conversations.json without any version check.
	 */
	public List<Conversation> getConversations(byte[] result){
		String resultString;
		List<Conversation> conversations = new ArrayList<Conversation>();
		try {
			resultString = WebServiceClient.convertResponseToString(result);
			JSONObject jResult = new JSONObject(resultString);
			if (this.isValid(resultString)) {
				JSONArray jData = jResult.getJSONArray("data");
				for(int g=0;g<jData.length();g++){
					JSONObject jObj = jData.getJSONObject(g);
					long secondsAgo = jObj.getLong("secondsago");
					int status  = jObj.getInt("status");
					String msg = Util.getStringFromHtml(jObj.getString("message"));			
					// The nested person needs image_timestamp; is_avatar_set defaults to 0 when
					// absent.
					JSONObject jPerson = jObj.getJSONObject("with");
					int id = jPerson.getInt("person_id");
					String firstName = Util.getStringFromHtml(jPerson.getString("person_first_name"));
					String lastName = Util.getStringFromHtml(jPerson.getString("person_last_name"));
					String personPosition = Util.getStringFromHtml(jPerson.getString("person_position"));
					String companyName = Util.getStringFromHtml(jPerson.getString("person_company_name"));
					String desc = Util.getStringFromHtml(jPerson.getString("person_description"));
					int type = jPerson.getInt("person_type");
					String email = Util.getStringFromHtml(jPerson.getString("person_email"));
					String phone = Util.getStringFromHtml(jPerson.getString("person_phone"));
					int avatar = 0;
					if(jPerson.has("is_avatar_set")){
						avatar=jPerson.getInt("is_avatar_set");
					}
					int imageTimestamp = jPerson.getInt("image_timestamp");
					Person person = new Person(id, firstName, lastName, personPosition, companyName, desc, type, email, phone, avatar, imageTimestamp);
					// Of the visibility flags, only is_privatemsg_public is read for conversation
					// partners.
					if(jPerson.has("is_privatemsg_public")){
						int isPrivateMsgPublic = jPerson.getInt("is_privatemsg_public");
						person.setPrivateMsgPublic(isPrivateMsgPublic==1);
					}
					Conversation conversation = new Conversation(secondsAgo, status, msg, person);
					conversations.add(conversation);
				}
				try {
					// Stream for holding the data.
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();

					buffer.write(result);

					FileOutputStream out = null;
					File file=null;
					try {
						String filename = SDCardUtil.getContentDir(App.getContext())+"/conversations.json";
						file = new File(filename);
						out = new FileOutputStream(file);
						// Trigger ByteArrayOutputStream to write the
						// data to the file.
						buffer.writeTo(out);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					SDCardManager.getInstance().addFile(file);
					out.flush();
					out.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
				catch(Exception e){
					e.printStackTrace();
				}
				return conversations;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Builds questions with vote counts and the asking person. Nothing is cached or published; any
	 * missing key returns null for the whole list.
	 */
	public List<Question> getQuestions(byte[] result){
		String resultString;
		List<Question> questions = new ArrayList<Question>();
		try {
			resultString = WebServiceClient.convertResponseToString(result);
			JSONObject jResult = new JSONObject(resultString);
			if (this.isValid(resultString)) {
				JSONArray jData = jResult.getJSONArray("data");
				for(int g=0;g<jData.length();g++){
					JSONObject jObj = jData.getJSONObject(g);
					int id = jObj.getInt("id");
					long secondsAgo = jObj.getLong("secondsago");
					String msg = Util.getStringFromHtml(jObj.getString("message"));			
					int votes = jObj.getInt("votes");
					int myvote = jObj.getInt("myvote");
					JSONObject jPerson = jObj.getJSONObject("person");
					int pid = jPerson.getInt("person_id");
					String firstName = Util.getStringFromHtml(jPerson.getString("person_first_name"));
					String lastName = Util.getStringFromHtml(jPerson.getString("person_last_name"));
					String personPosition = Util.getStringFromHtml(jPerson.getString("person_position"));
					String companyName = Util.getStringFromHtml(jPerson.getString("person_company_name"));
					String desc = Util.getStringFromHtml(jPerson.getString("person_description"));
					int type = jPerson.getInt("person_type");
					String email = Util.getStringFromHtml(jPerson.getString("person_email"));
					String phone = Util.getStringFromHtml(jPerson.getString("person_phone"));
					int avatar = 0;
					if(jPerson.has("is_avatar_set")){
						avatar=jPerson.getInt("is_avatar_set");
					}
					int imageTimestamp = jPerson.getInt("image_timestamp");
					Person person = new Person(pid, firstName, lastName, personPosition, companyName, desc, type, email, phone, avatar, imageTimestamp);
					Question question = new Question(id, secondsAgo, msg, votes, myvote, person);
					questions.add(question);
				}
				
				return questions;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns a Question holding only id, votes and myvote, as sent back after a vote; its other
	 * fields keep their defaults.
	 */
	public Question getQuestionResult(byte[] result) {
			String resultString;
			try {
				resultString = WebServiceClient.convertResponseToString(result);
				JSONObject jResult = new JSONObject(resultString);
				if (this.isValid(resultString)) {
					JSONObject data = jResult.getJSONObject("data");
					Question question = new Question();
					question.setId(data.getInt("id"));
					question.setVotes(data.getInt("votes"));
					question.setMyVote(data.getInt("myvote"));
					return question;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
	}
	
	
	/**
	 * Same person fields and optional flags as getSpeakresList, but every text passes through
	 * Util.getStringFromHtml and the people are not added to App.getPersonMap().
	 */
	public List<Person> getPeopleSearch(byte[] result){
		String resultString;
		List<Person> people = new ArrayList<Person>();
		try {
			resultString = WebServiceClient.convertResponseToString(result);
			JSONObject jResult = new JSONObject(resultString);
			if (this.isValid(resultString)) {
				JSONArray jData = jResult.getJSONArray("data");
				for(int g=0;g<jData.length();g++){
					JSONObject jObj = jData.getJSONObject(g);
					int id = jObj.getInt("person_id");
					String firstName = Util.getStringFromHtml(jObj.getString("person_first_name"));
					String lastName = Util.getStringFromHtml(jObj.getString("person_last_name"));
					String personPosition = Util.getStringFromHtml(jObj.getString("person_position"));
					String companyName = Util.getStringFromHtml(jObj.getString("person_company_name"));
					String desc = Util.getStringFromHtml(jObj.getString("person_description"));
					int type = jObj.getInt("person_type");
					String email = Util.getStringFromHtml(jObj.getString("person_email"));
					String phone = Util.getStringFromHtml(jObj.getString("person_phone"));
					Person person = new Person(id, firstName, lastName, personPosition, companyName, desc, type, email, phone);
					if(jObj.has("is_email_public")){
						int isEmailPublic = jObj.getInt("is_email_public");
						person.setEmailPublic(isEmailPublic==1);
					}
					if(jObj.has("is_phone_public")){
						int isPhonePublic = jObj.getInt("is_phone_public");
						person.setPhonePublic(isPhonePublic==1);
					}
					if(jObj.has("is_password_set")){
						int isPasswordSet = jObj.getInt("is_password_set");
						person.setPasswordSet(isPasswordSet==1);
					}
					if(jObj.has("is_privatemsg_public")){
						int isPrivateMsgPublic = jObj.getInt("is_privatemsg_public");
						person.setPrivateMsgPublic(isPrivateMsgPublic==1);
					}
					people.add(person);
				}

				return people;
			}
		} catch (Exception e) {
			e.printStackTrace();
			
        }
        return null;
	}
	
	/**
	 * Builds a Config from data.events_list, one ConfigEvent per entry. A missing required key or
	 * a bad start_date returns null for the whole Config.
	 */
	public Config getConfig(byte[] result){
		String resultString;
			try {
				resultString = WebServiceClient.convertResponseToString(result);
				JSONObject jResult = new JSONObject(resultString);
				if (this.isValid(resultString)) {
					JSONObject data = jResult.getJSONObject("data");
					Config config = new Config();
					JSONArray eventsArray = data.getJSONArray("events_list");
					// The count is taken from the array length before parsing.
					config.setEventsCount(eventsArray.length());
					List<ConfigEvent> events= new ArrayList<ConfigEvent>();
					for(int i=0;i<eventsArray.length();i++){
						JSONObject jEv=eventsArray.getJSONObject(i);
						ConfigEvent ev= new ConfigEvent();
						ev.setId(jEv.getInt("id"));
						// An event without "version" is treated as version 1.
						if(jEv.has("version")){
							ev.setVersion(jEv.getInt("version"));
						}else{
							ev.setVersion(1);
						}
						ev.setToken(jEv.getString("token"));
						ev.setApiVersion(jEv.getString("api_version"));
						ev.setTitle(Util.getStringFromHtml(jEv.getString("title")));
						JSONObject col = jEv.getJSONObject("color");
						JSONObject rgb = col.getJSONObject("rgb");
						// Color.rgb packs the three 0-255 components into one opaque ARGB int. For
						// example r=255, g=128, b=0 gives 0xFFFF8000.
						ev.setColor(Color.rgb(rgb.getInt("r"), rgb.getInt("g"), rgb.getInt("b")));
						// Only usepin==1 enables the PIN; 0, 2 or any other number disables it.
						int useP = jEv.getInt("usepin");
						if(useP==1){
							ev.setUsePin(true);
						}
						else{
							ev.setUsePin(false);
						}
						JSONObject menu = jEv.getJSONObject("menu");
						ev.setMenuTitle(Util.getStringFromHtml(menu.getString("title")));
						ev.setIconTimestamp(menu.getInt("icon_timestamp"));
						
						// start_date must match "yyyy-MM-dd HH:mm"; there is no end date here,
						// unlike sessions.
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
						String startDateS = jEv.getString("start_date");
						Date startDate = dateFormat.parse(startDateS);
						
						ev.setStartDate(startDate);
						ev.setPlace(Util.getStringFromHtml(jEv.getString("place")));
						events.add(ev);
					}
					// The list keeps the order of events_list.
					config.setEventsList(events);
					return config;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		return null;
	}
}
