/*
 * Builds an event that links the current session to another session and user, as peer or master.
 * Its name is a placeholder that toJson removes. The JSON instead carries the attached session id,
 * the attached user id and the lower-case attach type. Construction throws unless the attached
 * user id passes the format check.
 */
package com.mileren.newton.events;

import com.mileren.newton.SimpleObject;

import org.json.JSONException;
import org.json.JSONObject;

public class AttachSession extends BaseEvent {
    public static final String NAME = "not_used";

    public static final String ATTACH_SESSIONIDTAGNAME = "attach_session_id";
    public static final String ATTACH_USERIDTAGNAME = "attach_user_id";
    public static final String ATTACH_SESSIONTYPE = "attach_session_type";
    private String attachSessionId;
    private String attachUserId;
    private AttachType attachType;

	public enum AttachType {
		PEER, MASTER;

		@Override
		public String toString() {
			// PEER gives "peer" and MASTER gives "master"; this is the value written under
			// attach_session_type.
			return super.toString().toLowerCase();
		}
	}

	private boolean isValidUserId(String userId) {
        // The whole string must be one of C, A, N, U or E, then an underscore, then one or more
        // non-whitespace characters. For example, "U_abc" passes, while "U_", "X_abc" and "U_a b"
        // fail.
        return userId.matches("^[CANUE]_\\S+$");
    }

	public AttachSession(String sessionId, String currentUserToken, String attachSessionId, String attachUserId,
						 AttachType attachType) throws Exception {
		// Super applies CUSTOM as the type, and attach switches it to ATTACHSESSION only after the
		// user id validates.
		super(AttachSession.NAME, sessionId,currentUserToken);
		attach(attachSessionId, attachUserId, attachType);
	}

	public AttachSession(String sessionId, String currentUserToken, String attachSessionId, String attachUserId,
						 AttachType attachType, SimpleObject customData) throws Exception {
		super(AttachSession.NAME, customData, sessionId,currentUserToken);
		attach(attachSessionId, attachUserId, attachType);
	}

	private void attach(String attachSessionId, String attachUserId, AttachType attachType) throws Exception {
		// The session id and type are stored before the check and are not validated. Only the user
		// id can make construction throw.
		this.attachSessionId = attachSessionId;
		this.attachType = attachType;

		if (isValidUserId(attachUserId)) {
			this.attachUserId = attachUserId;
			setEventType(EventType.ATTACHSESSION);
		}
		else {
			throw new Exception("invalid attachUserId");
		}
	}

	@Override
	public JSONObject toJson() {
		JSONObject json = super.toJson();
		json.remove(BaseEvent.nameTagName);
		try {
			json.put(AttachSession.ATTACH_SESSIONIDTAGNAME, attachSessionId);
			json.put(AttachSession.ATTACH_USERIDTAGNAME, attachUserId);
			json.put(AttachSession.ATTACH_SESSIONTYPE, attachType.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
    }
}
