"""Stand-in (not the real services) for Firebase Storage, Firestore and the owner's sign-in, all in memory.

Storage: the resumable upload Publish.uploadFile runs (POST ?name= with `X-Goog-Upload-Command: start`
opens a session on this server; `upload` / `upload, finalize` append at `X-Goog-Upload-Offset`; `query`
tells the size received) and GET .../o/<object>?alt=media&token= serving the bytes. Firestore: POST
.../documents/packs?documentId= stores a document, GET .../documents/packs lists them (reads public).
Writes need `Authorization: Bearer <token>`, else 401; any non-empty token passes.
Sign-in: POST /v1/accounts:signInWithPassword gives a fresh token for any non-empty email and password.
Test switch: /_test/drop?bucket=B makes the next chunk sent to bucket B keep only its first half and
get no answer, as when the connection breaks mid-chunk.
"""
import json
import time
import uuid
from urllib.parse import unquote

sessions = {}   # upload id -> {bucket, name, type, data, meta}
objects = {}    # (bucket, name) -> (bytes, meta)
docs = {}       # collection path -> {id: document}
drop = set()    # buckets whose next chunk is cut off
CORS = {"Access-Control-Allow-Origin": "*"}


def authed(h):
    a = h.headers.get("Authorization") or ""
    if a.startswith("Bearer ") and a[7:].strip():
        return True
    h.reply(401, '{"error":{"code":401,"message":"Unauthenticated"}}')
    return False


def handle(h, method, path, query, body):
    p = [unquote(x) for x in path.strip("/").split("/")]
    if path == "/_test/drop":
        drop.add(query.get("bucket"))
        h.reply(200, "{}")
        return True
    if path == "/v1/accounts:signInWithPassword" and method == "POST":
        b = json.loads(body or b"{}")
        if not b.get("email") or not b.get("password"):
            h.reply(400, '{"error":{"code":400,"message":"INVALID_LOGIN_CREDENTIALS"}}', CORS)
        else:
            h.reply(200, json.dumps({"idToken": uuid.uuid4().hex, "email": b["email"], "expiresIn": "3600",
                                     "localId": uuid.uuid5(uuid.NAMESPACE_URL, b["email"]).hex[:28]}), CORS)
        return True
    if len(p) == 4 and p[:2] == ["v0", "b"] and p[3] == "o" and method == "POST":
        return upload(h, p[2], query, body)
    if len(p) == 5 and p[:2] == ["v0", "b"] and p[3] == "o" and method == "GET":
        o = objects.get((p[2], p[4]))
        if not o:
            h.reply(404, '{"error":{"code":404,"message":"Not Found."}}')
        elif query.get("alt") != "media":
            h.reply(200, json.dumps(o[1]))
        elif query.get("token") != o[1]["downloadTokens"]:
            h.reply(403, '{"error":{"code":403,"message":"Permission denied."}}')
        else:
            h.reply(200, o[0], None, o[1]["contentType"])
        return True
    if len(p) == 7 and p[:2] == ["v1", "projects"] and p[3:5] == ["databases", "(default)"] and p[5] == "documents":
        return firestore(h, method, "/".join(p[1:]), query, body)
    return False


def upload(h, bucket, query, body):
    cmd = (h.headers.get("X-Goog-Upload-Command") or "").replace(" ", "").split(",")
    sid = query.get("upload_id")
    if not sid:
        if cmd != ["start"]:
            return False
        if not authed(h):
            return True
        name = query.get("name") or json.loads(body or b"{}").get("name")
        sid = uuid.uuid4().hex
        sessions[sid] = {"bucket": bucket, "name": name, "data": bytearray(), "meta": None,
                         "type": h.headers.get("X-Goog-Upload-Header-Content-Type") or "application/octet-stream"}
        url = "http://%s/v0/b/%s/o?upload_id=%s&upload_protocol=resumable" % (h.headers["Host"], bucket, sid)
        h.reply(200, "", {"X-Goog-Upload-URL": url, "X-Goog-Upload-Status": "active"})
        return True
    s = sessions.get(sid)
    if not s:
        h.reply(404, '{"error":{"code":404,"message":"No such upload."}}')
        return True
    got = {"X-Goog-Upload-Size-Received": str(len(s["data"]))}
    if cmd == ["query"]:
        got["X-Goog-Upload-Status"] = "final" if s["meta"] else "active"
        h.reply(200, json.dumps(s["meta"]) if s["meta"] else "", got)
        return True
    if "upload" not in cmd:
        h.reply(400, '{"error":{"code":400,"message":"Unknown upload command."}}')
        return True
    if s["meta"] or str(len(s["data"])) != h.headers.get("X-Goog-Upload-Offset"):
        h.reply(400, '{"error":{"code":400,"message":"Offset does not match what was received."}}', got)
        return True
    if bucket in drop:
        drop.discard(bucket)
        s["data"] += body[:len(body) // 2]
        h.close_connection = True   # no answer at all
        return True
    s["data"] += body
    got = {"X-Goog-Upload-Size-Received": str(len(s["data"]))}
    if "finalize" not in cmd:
        got["X-Goog-Upload-Status"] = "active"
        h.reply(200, "", got)
        return True
    s["meta"] = {"name": s["name"], "bucket": bucket, "size": str(len(s["data"])),
                 "contentType": s["type"], "downloadTokens": str(uuid.uuid4())}
    objects[(bucket, s["name"])] = (bytes(s["data"]), s["meta"])
    got["X-Goog-Upload-Status"] = "final"
    h.reply(200, json.dumps(s["meta"]), got)
    return True


def firestore(h, method, path, query, body):
    col = docs.setdefault(path, {})
    if method == "GET":
        h.reply(200, json.dumps({"documents": [col[k] for k in sorted(col)]} if col else {}), CORS)
        return True
    if method != "POST":
        return False
    if not authed(h):
        return True
    did = query.get("documentId") or uuid.uuid4().hex[:20]
    if did in col:
        h.reply(409, '{"error":{"code":409,"message":"Document already exists","status":"ALREADY_EXISTS"}}')
        return True
    now = time.strftime("%Y-%m-%dT%H:%M:%S.000000Z", time.gmtime())
    col[did] = {"name": path + "/" + did, "fields": json.loads(body or b"{}").get("fields", {}),
                "createTime": now, "updateTime": now}
    h.reply(200, json.dumps(col[did]))
    return True
