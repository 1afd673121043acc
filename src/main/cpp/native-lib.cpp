// native-lib: Nota's rotator (the rotating set of tracks that the server lists, kept in SQLite and
// in the tracks folder) and the player's queue. It reaches Kotlin only through Client's handle*
// methods. Calls arrive on any thread, and re-entrantly from inside a handle* call: one recursive
// mutex guards all state, and no thread is started here.
#include <jni.h>
#include <sqlite3.h>
#include <nlohmann/json.hpp>
#include <cstdio>
#include <mutex>
#include <set>
#include <string>
#include <vector>

using json = nlohmann::json;
using std::string;

namespace {

// Ordinals of the Kotlin enums.
enum Rotator { IDLE, LOGGED_OUT, LOGGING_IN, WAITING_TO_UPDATE, UPDATING, CLEANING, WAITING_TO_DOWNLOAD, DOWNLOADING };
enum Player { STOPPED, PAUSED, PLAYING };
enum Code { OK, FAILED_TO_QUERY_DATA, SQLITE3_ERROR = 5, FAILED_TO_PARSE_JSON = 10, ACCESS_DENIED = 14 };
enum Severity { DEBUG, INFO, WARNING, ERROR };
enum Conn { NONE, CELLULAR, WIFI };
enum Method { HTTP_GET, HTTP_POST };

const string USER_EMAIL = "rotator.user_email", WIFI_ONLY = "rotator.rotate_on_wifi_only";
const string TOKEN = "rotator.token", SERVER_URL = "rotator.server_url";
const long UPDATE_MS = 60 * 60 * 1000L, RETRY_MS = 60 * 1000L;
const char* ERROR_SIG = "Lcom/qualebex/nota/Error;";

std::recursive_mutex mtx;
JNIEnv* E;  // the env of the thread that holds mtx
jobject client;
jclass clientCls, errorCls, codeCls, trackCls, rotatorCls, playerCls, severityCls, methodCls, pairCls, mapCls, enumCls;
sqlite3* db;
string trackDir, email, fileName, playingId;
std::set<string> failed;  // files that failed in this update
int rotator = IDLE, player = STOPPED, playingPos = -1;
// Ids handed out by Client; 0 is none, -1 is a call that has not returned its id yet.
int connSub, loginReq, tracksReq, fileReq, updateTimer, sound;

#define ENTER(env) std::lock_guard<std::recursive_mutex> lock(mtx); E = env
#define JNI(ret, name, ...) extern "C" JNIEXPORT ret JNICALL Java_com_qualebex_nota_Client_##name(JNIEnv* env, jobject self, ##__VA_ARGS__)

string str(jstring s) {
	const char* c = E->GetStringUTFChars(s, nullptr);
	string r(c);
	E->ReleaseStringUTFChars(s, c);
	return r;
}
jstring jstr(const string& s) { return E->NewStringUTF(s.c_str()); }

jclass global(const char* name) { return (jclass)E->NewGlobalRef(E->FindClass(name)); }

jmethodID method(const char* name, const char* sig) { return E->GetMethodID(clientCls, name, sig); }

jobject enumAt(jclass cls, int ordinal) {
	jmethodID all = E->GetMethodID(E->GetObjectClass(cls), "getEnumConstants", "()[Ljava/lang/Object;");
	return E->GetObjectArrayElement((jobjectArray)E->CallObjectMethod(cls, all), ordinal);
}
int ordinal(jobject value) { return E->CallIntMethod(value, E->GetMethodID(enumCls, "ordinal", "()I")); }

jobject error(int code, const string& details = "") {
	jmethodID init = E->GetMethodID(errorCls, "<init>", "(Lcom/qualebex/nota/Error$Code;Ljava/lang/String;)V");
	return E->NewObject(errorCls, init, enumAt(codeCls, code), jstr(details));
}
int code(jobject err) {
	return ordinal(E->CallObjectMethod(err, E->GetMethodID(errorCls, "getCode", "()Lcom/qualebex/nota/Error$Code;")));
}

void log(int severity, const string& msg, jobject err) {
	E->CallVoidMethod(client, method("handleLog", "(Lcom/qualebex/nota/Severity;Ljava/lang/String;Lcom/qualebex/nota/Error;)V"),
		enumAt(severityCls, severity), jstr(msg), err);
}
void setRotator(int state) {
	rotator = state;
	E->CallVoidMethod(client, method("handleRotatorState", "(Lcom/qualebex/nota/RotatorState;)V"), enumAt(rotatorCls, state));
}
void setPlayer(int state) {
	player = state;
	E->CallVoidMethod(client, method("handlePlayerState", "(Lcom/qualebex/nota/PlayerState;)V"), enumAt(playerCls, state));
}

// One statement, its values bound as text.
struct Stmt {
	sqlite3_stmt* s = nullptr;
	Stmt(const char* sql, std::initializer_list<string> values = {}) {
		sqlite3_prepare_v2(db, sql, -1, &s, nullptr);
		int i = 0;
		for (auto& v : values) sqlite3_bind_text(s, ++i, v.c_str(), -1, SQLITE_TRANSIENT);
	}
	~Stmt() { sqlite3_finalize(s); }
	bool row() { return sqlite3_step(s) == SQLITE_ROW; }
	string text(int i) { auto t = sqlite3_column_text(s, i); return t ? (const char*)t : ""; }
	int num(int i) { return sqlite3_column_int(s, i); }
};
void exec(const char* sql, std::initializer_list<string> values = {}) { Stmt(sql, values).row(); }

string getStr(const string& name) {
	Stmt q("SELECT value FROM settings WHERE name=?", {name});
	return q.row() ? q.text(0) : "";
}
int getInt(const string& name) {
	Stmt q("SELECT value FROM settings WHERE name=?", {name});
	return q.row() ? q.num(0) : 0;
}
void setStr(const string& name, const string& value) { exec("INSERT OR REPLACE INTO settings VALUES(?,?)", {name, value}); }

string server() {
	string url = getStr(SERVER_URL);
	return url.empty() ? "http://localhost:8080" : url;
}

jobject header(const string& name, const string& value) {
	jobject map = E->NewObject(mapCls, E->GetMethodID(mapCls, "<init>", "()V"));
	E->CallObjectMethod(map, E->GetMethodID(mapCls, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;"), jstr(name), jstr(value));
	return map;
}
jobject auth() { return header("Authorization", "Bearer " + getStr(TOKEN)); }

// A failure may be called back before handleQueryData returns: the slot is -1 until then.
void query(int& slot, const string& path, int httpMethod, jobject headers, const string& body) {
	slot = -1;
	int req = E->CallIntMethod(client, method("handleQueryData", "(Ljava/lang/String;Lcom/qualebex/nota/RequestMethod;Ljava/util/Map;Ljava/lang/String;)I"),
		jstr(server() + path), enumAt(methodCls, httpMethod), headers, jstr(body));
	if (slot == -1) slot = req;
}
void abort(int& req) {
	if (req > 0) E->CallVoidMethod(client, method("handleAbortRequest", "(I)V"), req);
	req = 0;
}
void clearTimer() {
	if (updateTimer) E->CallVoidMethod(client, method("handleClearTimer", "(I)V"), updateTimer);
	updateTimer = 0;
}
// Stops whatever the rotator has running: the login, the update, the download and the timer.
void stopRotation() {
	abort(loginReq);
	abort(tracksReq);
	abort(fileReq);
	clearTimer();
}
void stopSound() {
	if (sound) E->CallVoidMethod(client, method("handleStop", "(I)V"), sound);
	sound = 0;
}

bool allowed() {
	jobject pair = E->CallObjectMethod(client, method("handleGetConnType", "()Lkotlin/Pair;"));
	int conn = ordinal(E->CallObjectMethod(pair, E->GetMethodID(pairCls, "getFirst", "()Ljava/lang/Object;")));
	return conn == WIFI || (conn == CELLULAR && !getInt(WIFI_ONLY));
}

void startUpdate();

// Downloads stop on a connection that is not allowed, and start again on one that is.
void checkConn() {
	if (rotator == DOWNLOADING && !allowed()) {
		abort(fileReq);
		setRotator(WAITING_TO_DOWNLOAD);
	}
	else if (rotator == WAITING_TO_DOWNLOAD && allowed()) startUpdate();
}

void waitToUpdate(long ms) {
	setRotator(WAITING_TO_UPDATE);
	updateTimer = E->CallIntMethod(client, method("handleSetTimer", "(JJ)I"), (jlong)ms, (jlong)ms);
}

void startUpdate() {
	clearTimer();
	string token = getStr(TOKEN);
	if (token.empty()) return setRotator(LOGGED_OUT);
	if (!allowed()) return setRotator(WAITING_TO_DOWNLOAD);
	setRotator(UPDATING);
	failed.clear();
	query(tracksReq, "/tracks", HTTP_GET, auth(), "");
}

// The next missing file of the listed tracks, in list order; none left: wait for the next update.
void downloadNext() {
	if (!allowed()) return setRotator(WAITING_TO_DOWNLOAD);
	Stmt q("SELECT sound, sound_ok, art, art_ok FROM tracks WHERE pos>=0 ORDER BY pos");
	while (q.row()) {
		for (int i : {0, 2}) {
			if (q.num(i + 1) || failed.count(q.text(i))) continue;
			fileName = q.text(i);
			setRotator(DOWNLOADING);
			fileReq = E->CallIntMethod(client, method("handleDownloadFile", "(Ljava/lang/String;Lcom/qualebex/nota/RequestMethod;Ljava/util/Map;Ljava/lang/String;Ljava/lang/String;)I"),
				jstr(server() + "/files/" + fileName), enumAt(methodCls, HTTP_GET), auth(), jstr(""), jstr(trackDir + "/" + fileName));
			return;
		}
	}
	waitToUpdate(UPDATE_MS);
}

void onTracks(jobject err, const string& data) {
	int c = code(err);
	if (c == ACCESS_DENIED) {
		log(WARNING, "access denied", err);
		setStr(TOKEN, "");
		return setRotator(LOGGED_OUT);
	}
	if (c != OK) {
		log(WARNING, "failed to update", err);
		return waitToUpdate(RETRY_MS);
	}
	std::vector<std::vector<string>> rows;
	try {
		json list = json::parse(data).at("tracks");
		int pos = 0;
		for (auto& t : list)
			rows.push_back({t.at("id").dump(), std::to_string(pos++), t.at("name").get<string>(), t.at("artist").get<string>(),
				std::to_string(t.at("duration").get<int>()), t.at("sound").get<string>(), t.at("art").get<string>()});
	}
	catch (std::exception& e) {
		log(ERROR, "failed to parse tracks", error(FAILED_TO_PARSE_JSON, e.what()));
		return waitToUpdate(RETRY_MS);
	}

	setRotator(CLEANING);
	exec("UPDATE tracks SET pos=-1");
	for (auto& r : rows)
		exec("INSERT INTO tracks VALUES(?,?,?,?,?,?,?,0,0) ON CONFLICT(id) DO UPDATE SET pos=excluded.pos",
			{r[0], r[1], r[2], r[3], r[4], r[5], r[6]});
	string keep = player == STOPPED ? "" : playingId;
	{
		Stmt gone("SELECT sound, art FROM tracks WHERE pos<0 AND id!=?", {keep});
		while (gone.row())
			for (int i : {0, 1}) std::remove((trackDir + "/" + gone.text(i)).c_str());
	}
	exec("DELETE FROM tracks WHERE pos<0 AND id!=?", {keep});
	downloadNext();
}

void onLogin(jobject err, const string& data) {
	jmethodID handleLogin = method("handleLogin", "(Lcom/qualebex/nota/Error;)V");
	string token;
	if (code(err) == OK) {
		try {
			token = json::parse(data).at("token").get<string>();
		}
		catch (std::exception& e) {
			err = error(FAILED_TO_PARSE_JSON, e.what());
		}
	}
	if (token.empty()) {
		setRotator(LOGGED_OUT);
		return E->CallVoidMethod(client, handleLogin, err);
	}
	setStr(TOKEN, token);
	setStr(USER_EMAIL, email);
	E->CallVoidMethod(client, handleLogin, error(OK));
	startUpdate();
}

// The next ready track after the one played last, in list order, wrapping round.
void playNext() {
	Stmt q("SELECT id, pos, name, artist, art, sound, duration FROM tracks WHERE sound_ok AND art_ok AND pos>=0 ORDER BY pos<=?, pos",
		{std::to_string(playingPos)});
	if (!q.row()) return setPlayer(STOPPED);
	playingId = q.text(0);
	playingPos = q.num(1);
	jobject track = E->NewObject(trackCls, E->GetMethodID(trackCls, "<init>", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V"),
		jstr(q.text(2)), jstr(q.text(3)), jstr(trackDir + "/" + q.text(4)), jstr(trackDir + "/" + q.text(5)), q.num(6));
	setPlayer(PLAYING);
	// A failure is called back before handlePlay returns, and leaves the player STOPPED.
	int id = E->CallIntMethod(client, method("handlePlay", "(Lcom/qualebex/nota/Track;)I"), track);
	if (player == PLAYING && !sound) sound = id;
}

}  // namespace

JNI(jobject, initialize, jstring dbFilename, jstring trackDirname) {
	ENTER(env);
	client = E->NewGlobalRef(self);
	clientCls = (jclass)E->NewGlobalRef(E->GetObjectClass(self));
	errorCls = global("com/qualebex/nota/Error");
	codeCls = global("com/qualebex/nota/Error$Code");
	trackCls = global("com/qualebex/nota/Track");
	rotatorCls = global("com/qualebex/nota/RotatorState");
	playerCls = global("com/qualebex/nota/PlayerState");
	severityCls = global("com/qualebex/nota/Severity");
	methodCls = global("com/qualebex/nota/RequestMethod");
	pairCls = global("kotlin/Pair");
	mapCls = global("java/util/HashMap");
	enumCls = global("java/lang/Enum");
	trackDir = str(trackDirname);

	if (sqlite3_open(str(dbFilename).c_str(), &db) != SQLITE_OK ||
		sqlite3_exec(db, "CREATE TABLE IF NOT EXISTS settings(name TEXT PRIMARY KEY, value TEXT);"
			"CREATE TABLE IF NOT EXISTS tracks(id TEXT PRIMARY KEY, pos INTEGER, name TEXT, artist TEXT, duration INTEGER,"
			" sound TEXT, art TEXT, sound_ok INTEGER, art_ok INTEGER);", nullptr, nullptr, nullptr) != SQLITE_OK) {
		jobject err = error(SQLITE3_ERROR, sqlite3_errmsg(db));
		sqlite3_close(db);
		db = nullptr;
		return err;
	}
	connSub = E->CallIntMethod(client, method("handleSubToConnType", "()I"));
	startUpdate();
	return error(OK);
}

JNI(void, finalize) {
	ENTER(env);
	stopRotation();
	if (connSub) E->CallVoidMethod(client, method("handleUnsubFromConnType", "(I)V"), connSub);
	connSub = 0;
	sqlite3_close(db);
	db = nullptr;
	setRotator(IDLE);
}

JNI(void, login, jstring name, jstring password, jboolean newUser) {
	ENTER(env);
	email = str(name);
	setRotator(LOGGING_IN);
	query(loginReq, newUser ? "/register" : "/login", HTTP_POST, header("Content-Type", "application/json"),
		json{{"email", email}, {"password", str(password)}}.dump());
}

JNI(void, logout) {
	ENTER(env);
	stopRotation();
	stopSound();
	if (player != STOPPED) setPlayer(STOPPED);
	setStr(TOKEN, "");
	setRotator(LOGGED_OUT);
}

JNI(void, play) {
	ENTER(env);
	if (player == STOPPED) return playNext();
	if (player == PAUSED) {
		setPlayer(PLAYING);
		E->CallVoidMethod(client, method("handleResume", "(I)V"), sound);
	}
}

JNI(void, pause) {
	ENTER(env);
	if (player != PLAYING) return;
	setPlayer(PAUSED);
	E->CallVoidMethod(client, method("handlePause", "(I)V"), sound);
}

JNI(void, skip) {
	ENTER(env);
	stopSound();
	playNext();
}

JNI(jboolean, areThereReadyTracks) {
	ENTER(env);
	return Stmt("SELECT 1 FROM tracks WHERE sound_ok AND art_ok AND pos>=0").row();
}

JNI(jint, getIntSetting, jstring name) {
	ENTER(env);
	return getInt(str(name));
}

JNI(void, setIntSetting, jstring name, jint value) {
	ENTER(env);
	string key = str(name);
	setStr(key, std::to_string(value));
	if (key == WIFI_ONLY) checkConn();
}

JNI(jstring, getStrSetting, jstring name) {
	ENTER(env);
	return jstr(getStr(str(name)));
}

JNI(void, setStrSetting, jstring name, jstring value) {
	ENTER(env);
	setStr(str(name), str(value));
}

JNI(void, callTimerCallback, jint timer, jobject err) {
	ENTER(env);
	if (code(err) != OK) return log(ERROR, "failed to set timer", err);
	if (timer == updateTimer) startUpdate();
}

JNI(void, callConnCallback, jint sub, jobject err, jobject connType) {
	ENTER(env);
	checkConn();
}

JNI(void, callDataCallback, jint req, jobject err, jstring data) {
	ENTER(env);
	if (req == loginReq || loginReq == -1) {
		loginReq = 0;
		onLogin(err, str(data));
	}
	else if (req == tracksReq || tracksReq == -1) {
		tracksReq = 0;
		onTracks(err, str(data));
	}
}

JNI(void, callFileCallback, jint req, jobject err) {
	ENTER(env);
	if (req != fileReq) return;
	fileReq = 0;
	if (code(err) == OK) {
		exec("UPDATE tracks SET sound_ok=1 WHERE sound=?", {fileName});
		exec("UPDATE tracks SET art_ok=1 WHERE art=?", {fileName});
	}
	else {
		failed.insert(fileName);
		log(ERROR, "failed to download " + fileName, err);
	}
	downloadNext();
}

JNI(void, callPlayCallback, jint id, jobject err) {
	ENTER(env);
	if (player == STOPPED || (sound && id != sound)) return;
	sound = 0;
	if (code(err) == OK) return playNext();
	log(ERROR, "failed to play", err);
	setPlayer(STOPPED);
}
