"""Stand-in (not the real services) for Google Drive's file API and its OAuth sign-in, in memory.

/o/oauth2/v2/auth: 302 to redirect_uri?code=&state= at once (no consent page) for login_hint's account;
/token swaps a code (code_verifier checked against the S256 challenge) or a refresh_token for a token.
Drive (Bearer, else 401): resumable upload with Content-Range, permissions, DELETE files/ID, about (user,
storageQuota from the account's bytes). Files shared with anyone download at /download?id=,
/drive/v3/files/ID?alt=media and /uc?id=.
"""
import base64, hashlib, json, time, uuid
from http.client import responses
from urllib.parse import parse_qs, urlencode

codes, tokens, refresh, uploads, files = {}, {}, {}, {}, {}


def fail(h, code, msg=""):
    h.reply(code, json.dumps({"error": {"code": code, "message": msg or responses[code]}}))
    return True


def handle(h, method, path, query, body):
    p, q = path.strip("/").split("/"), query
    if path == "/o/oauth2/v2/auth":
        if q.get("code_challenge_method") != "S256" or \
                not all(q.get(k) for k in ("client_id", "redirect_uri", "code_challenge", "state")):
            return fail(h, 400, "invalid_request")
        code = uuid.uuid4().hex
        codes[code] = (q.get("login_hint") or "stand-in@example.com", q["code_challenge"], q["client_id"], q["redirect_uri"])
        h.reply(302, "", {"Location": q["redirect_uri"] + "?" + urlencode({"code": code, "state": q["state"]})})
        return True
    if path == "/token" and method == "POST":
        f = {k: v[0] for k, v in parse_qs(body.decode()).items()}
        t, email = {"access_token": uuid.uuid4().hex, "expires_in": 3599, "token_type": "Bearer"}, None
        if f.get("grant_type") == "authorization_code":
            c = codes.pop(f.get("code"), None)
            s = base64.urlsafe_b64encode(hashlib.sha256(f.get("code_verifier", "").encode()).digest()).rstrip(b"=").decode()
            if c and (s, f.get("client_id"), f.get("redirect_uri")) == c[1:]:
                email = refresh[t.setdefault("refresh_token", uuid.uuid4().hex)] = c[0]
        elif f.get("grant_type") == "refresh_token":
            email = refresh.get(f.get("refresh_token"))
        if not email:
            return fail(h, 400, "invalid_grant")
        tokens[t["access_token"]] = (email, time.time() + 3599)
        h.reply(200, json.dumps(t))
        return True
    if method == "GET" and (path in ("/download", "/uc") or p[:3] == ["drive", "v3", "files"] and q.get("alt") == "media"):
        f = files.get(q.get("id") or p[-1])
        if not f or not f["anyone"]:
            return fail(h, 404)
        h.reply(200, f["data"], None, f["type"])
        return True
    if p[0] == "upload" and method == "PUT" and q.get("upload_id"):
        return put(h, q["upload_id"], body)
    if p[0] not in ("upload", "drive"):
        return False
    me, end = tokens.get((h.headers.get("Authorization") or "")[7:], ("", 0))
    if end < time.time():
        return fail(h, 401)
    if p == ["upload", "drive", "v3", "files"] and method == "POST":
        m, uid = json.loads(body or b"{}"), uuid.uuid4().hex
        uploads[uid] = {"owner": me, "name": m.get("name"), "data": bytearray(), "anyone": False,
                        "type": m.get("mimeType") or "application/octet-stream"}
        h.reply(200, "", {"Location": "http://%s%s?uploadType=resumable&upload_id=%s" % (h.headers["Host"], path, uid)})
        return True
    if p == ["drive", "v3", "about"] and method == "GET":
        used = sum(len(f["data"]) for f in files.values() if f["owner"] == me)
        out = {"user": {"emailAddress": me}, "storageQuota": {"limit": str(15 << 30), "usage": str(used)}}
        h.reply(200, json.dumps({k: v for k, v in out.items() if k in q.get("fields", "")}))
        return True
    f = files.get(p[3]) if p[:3] == ["drive", "v3", "files"] and len(p) > 3 else None
    if not f or f["owner"] != me:
        return fail(h, 404)
    if len(p) == 4 and method == "DELETE":
        del files[p[3]]
        h.reply(204, "")
    elif p[4:] == ["permissions"] and method == "POST" and json.loads(body) == {"role": "reader", "type": "anyone"}:
        f["anyone"] = True
        h.reply(200, json.dumps({"id": "anyoneWithLink", "type": "anyone", "role": "reader"}))
    else:
        fail(h, 400)
    return True


def put(h, uid, body):
    u = uploads.get(uid)
    span, _, total = (h.headers.get("Content-Range") or "").replace("bytes ", "").partition("/")
    if not u or not total.isdigit() or span.split("-")[0] not in ("*", str(len(u["data"]))):
        return fail(h, 400)
    u["data"] += body
    if len(u["data"]) < int(total):
        h.reply(308, "", {"Range": "bytes=0-%d" % (len(u["data"]) - 1)} if u["data"] else {})
        return True
    fid = uuid.uuid4().hex
    files[fid] = dict(uploads.pop(uid), data=bytes(u["data"]))
    h.reply(200, json.dumps({"id": fid, "name": u["name"], "mimeType": u["type"]}))
    return True
