#!/usr/bin/env python3
"""Stand-in for the app's /api/v1 server (local development and tests only).

Python 3 standard library only. State lives in memory, loaded from seed.json at start;
every response is computed from that state. Written from the app's own callers
(data/ApiClient.kt, the parsers and models in data/, util/*Loader.kt, JOBS.md).

    python3 stubs/server.py [--port 8787] [--password taqu123] [--token-ttl 86400] [--seed PATH]
        [--update-version-code 2] [--update-version-name 1.1.0] [--update-apk PATH]
"""
import argparse, hashlib, json, os, re, secrets, struct, sys, threading, time, uuid, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, unquote, urlsplit

UNAUTH = "未登录或登录已过期"
PROFILE_KEYS = ["nickname", "age", "city", "occupation", "signature", "interests", "tags",
                "distance", "online_status", "height", "weight", "bio"]
STAGES = ((3, "close"), (1, "familiar"), (0, "initial"))  # by total_turns


class ApiError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status, self.message = status, message


def now():
    return time.strftime("%Y-%m-%d %H:%M:%S")


def png(w, h, rgb):
    """A solid-colour RGB PNG made with zlib + struct."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)
    raw = (b"\x00" + bytes(rgb) * w) * h
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def colour(name):
    d = hashlib.md5(name.encode()).digest()
    return (64 + d[0] % 160, 64 + d[1] % 160, 64 + d[2] % 160)


def as_int(v, what, default=None):
    if v is None or v == "":
        if default is None:
            raise ApiError(400, f"{what}不能为空")
        return default
    if isinstance(v, bool):
        return int(v)
    try:
        return int(v)
    except (TypeError, ValueError):
        raise ApiError(400, f"{what}必须是整数")


def flag(v):
    if isinstance(v, str):
        return v.strip().lower() in ("1", "true", "yes")
    return bool(v)


def str_list(v, what):
    if v is None:
        return []
    if isinstance(v, str):
        try:
            v = json.loads(v) if v.strip() else []
        except ValueError:
            raise ApiError(400, f"{what}必须是 JSON 数组")
    if not isinstance(v, list):
        raise ApiError(400, f"{what}必须是数组")
    return [str(x).strip() for x in v if x is not None and str(x).strip()]


def cat_counts(rows):
    n = {}
    for r in rows:
        n[r["category"]] = n.get(r["category"], 0) + 1
    return [{"category": c, "n": k} for c, k in sorted(n.items(), key=lambda x: (-x[1], x[0]))]


class Store:
    def __init__(self, seed, opts):
        self.lock = threading.RLock()
        self.opts = opts
        self.tokens = {}                      # token -> expiry (epoch seconds)
        self.note_types = list(seed.get("note_types", []))
        self.friends, self.messages, self.msg_seq = {}, [], 0
        for f in seed.get("friends", []):
            fid = f["friend_id"]
            prof = {k: str(f.get("profile", {}).get(k, "") or "") for k in PROFILE_KEYS}
            self.friends[fid] = {
                "friend_id": fid, "profile": prof,
                "updated_at": f.get("profile", {}).get("updated_at", ""),
                "last_active": f.get("last_active", ""),
                "relationship_score": float(f.get("relationship_score", 0)),
                "note": f.get("note", ""), "person_type": f.get("person_type", ""),
                "wealth": int(f.get("wealth", 0)), "pinned": bool(f.get("pinned")),
                "user_tags": list(f.get("user_tags", [])), "avatar_url": self.default_avatar(fid)}
            for m in f.get("messages", []):
                self.add_msg(fid, m["direction"], m["content"], m.get("created_at", ""))
        self.order = [i for i in seed.get("friend_order", []) if i in self.friends]
        self.replies = {int(e["id"]): self.norm_reply(dict(e)) for e in seed.get("replylib", [])}
        self.quick = {int(q["id"]): dict(q) for q in seed.get("quick", [])}
        self.media = {}                       # relative path -> (content type, bytes)
        self.moments = []
        for m in seed.get("moments", []):
            m = dict(m)
            imgs = []
            for i, im in enumerate(m.get("images", []), 1):
                rel = "media/moments/" + im["file"]
                self.media[rel] = ("image/png", png(96, 128, colour(im["file"])))
                imgs.append({"idx": i, "file": im["file"], "label": im.get("label", ""),
                             "url": rel, "bytes": len(self.media[rel][1])})
            m["images"] = imgs
            self.moments.append(m)
        self.upload_seq = 0
        apk = opts.update_apk_bytes
        self.media["media/update/app-release.apk"] = ("application/vnd.android.package-archive", apk)
        self.update = {"version_code": opts.update_version_code, "version_name": opts.update_version_name,
                       "url": "media/update/app-release.apk", "size": len(apk),
                       "md5": hashlib.md5(apk).hexdigest(),
                       "changelog": "1. 好友列表支持置顶与手动排序\n2. 话术库支持变体轮换\n3. 修复若干问题",
                       "force": False}

    # ---- helpers ----
    @staticmethod
    def default_avatar(fid):
        return f"media/avatars/{fid}.png"          # made on first request by media_get

    def media_get(self, rel):
        if rel in self.media:
            return self.media[rel]
        m = re.fullmatch(r"media/avatars/(.+)\.png", rel)
        if m and m.group(1) in self.friends:
            self.media[rel] = ("image/png", png(96, 96, colour("avatar:" + m.group(1))))
            return self.media[rel]
        return None

    def add_msg(self, fid, direction, content, ts):
        self.msg_seq += 1
        self.messages.append({"id": self.msg_seq, "friend_id": fid, "direction": direction,
                              "content": content, "created_at": ts or now()})

    def friend(self, fid):
        f = self.friends.get(fid)
        if not f:
            raise ApiError(404, "好友不存在")
        return f

    def msgs_of(self, fid):
        return sorted((m for m in self.messages if m["friend_id"] == fid), key=lambda m: (m["created_at"], m["id"]))

    @staticmethod
    def turns(msgs):
        # one turn = an outgoing reply that directly follows an incoming message
        return sum(1 for a, b in zip(msgs, msgs[1:]) if a["direction"] == "incoming" and b["direction"] == "outgoing")

    def msg_json(self, m):
        f = self.friends[m["friend_id"]]
        return {"id": m["id"], "friend_id": m["friend_id"], "nickname": f["profile"]["nickname"] or f["friend_id"],
                "avatar_url": f["avatar_url"], "direction": m["direction"], "content": m["content"],
                "created_at": m["created_at"]}

    def friend_json(self, f):
        p, msgs = f["profile"], self.msgs_of(f["friend_id"])
        last = msgs[-1] if msgs else None
        turns = self.turns(msgs)
        filled = sum(1 for k in PROFILE_KEYS if p[k].strip())
        return {"friend_id": f["friend_id"], "nickname": p["nickname"], "avatar_url": f["avatar_url"],
                "last_active": f["last_active"], "relationship_score": f["relationship_score"],
                "rapport_stage": next(s for n, s in STAGES if turns >= n),
                "profile_completed": round(100 * filled / len(PROFILE_KEYS)),
                "age": p["age"], "city": p["city"], "occupation": p["occupation"], "tags": p["tags"],
                "distance": p["distance"], "online_status": p["online_status"], "height": p["height"],
                "weight": p["weight"], "note": f["note"], "person_type": f["person_type"],
                "total_turns": turns, "msg_cnt": len(msgs),
                "last_msg": last["content"] if last else "", "last_dir": last["direction"] if last else "",
                "last_msg_at": last["created_at"] if last else "", "pinned": 1 if f["pinned"] else 0,
                "user_tags": list(f["user_tags"]), "wealth": f["wealth"]}

    def profile_json(self, f):
        return dict({"friend_id": f["friend_id"]}, **f["profile"], updated_at=f["updated_at"])

    @staticmethod
    def norm_reply(e):
        e.setdefault("uid", "r-" + uuid.uuid4().hex[:8])
        for k in ("std_question", "answer", "category", "status"):
            e[k] = str(e.get(k) or "")
        e["category"] = e["category"].strip() or "未分类"
        e["status"] = e["status"] or "active"
        e["aliases"] = str_list(e.get("aliases"), "aliases")
        e["variants"] = str_list(e.get("variants"), "variants")
        for k in ("hit_count", "quality", "pinned"):
            e[k] = int(e.get(k) or 0)
        e["pinned"] = 1 if e["pinned"] else 0
        return e

    def reply(self, rid):
        e = self.replies.get(as_int(rid, "id"))
        if not e:
            raise ApiError(404, "条目不存在")
        return e

    def quick_item(self, qid):
        q = self.quick.get(as_int(qid, "id"))
        if not q:
            raise ApiError(404, "快捷消息不存在")
        return q


# ------------------------------------------------------------------ endpoints
def r_login(s, a, q, b, tok):
    if str(b.get("password", "")) != s.opts.password:
        raise ApiError(401, "密码错误")
    t = secrets.token_hex(24)
    s.tokens[t] = time.time() + s.opts.token_ttl
    return {"token": t, "expires_in": s.opts.token_ttl}


def r_logout(s, a, q, b, tok):
    s.tokens.pop(tok, None)
    return {}


def r_health(s, a, q, b, tok):
    return {"db": True, "counts": {"friends": len(s.friends), "quick": len(s.quick)}}


def r_overview(s, a, q, b, tok):
    return {"friends": len(s.friends), "messages": len(s.messages), "replylib": len(s.replies), "quick": len(s.quick)}


SORTS = {"recent": (lambda j: j["last_msg_at"] or j["last_active"], True),
         "score": (lambda j: j["wealth"], True),
         "profile": (lambda j: j["profile_completed"], True),
         "messages": (lambda j: j["msg_cnt"], True),
         "name": (lambda j: j["nickname"], False)}


def r_friends(s, a, q, b, tok):
    text, tag = q.get("", "").strip().lower(), q.get("tag", "").strip()
    sort = q.get("sort", "recent")
    if sort not in SORTS:
        raise ApiError(400, f"不支持的排序：{sort}")
    rows = [s.friend_json(f) for f in s.friends.values()]
    if text:
        rows = [j for j in rows if any(text in str(j[k]).lower() for k in
                                       ("nickname", "note", "city", "occupation", "tags", "person_type"))]
    if tag:
        rows = [j for j in rows if tag in j["user_tags"]]
    pos = {fid: i for i, fid in enumerate(s.order)}
    mpos = lambda j: pos.get(j["friend_id"], len(pos))
    rows.sort(key=lambda j: (mpos(j), j["friend_id"]))
    key, desc = SORTS[sort]
    rows.sort(key=key, reverse=desc)              # stable: ties keep manual position, then id
    rows = sorted((j for j in rows if j["pinned"]), key=mpos) + [j for j in rows if not j["pinned"]]
    off, lim = max(0, as_int(q.get("offset"), "offset", 0)), as_int(q.get("limit"), "limit", 0)
    rows = rows[off:off + lim] if lim > 0 else rows[off:]
    return {"friends": rows}


def r_add_friend(s, a, q, b, tok):
    nick = str(b.get("nickname") or "").strip()
    if not nick:
        raise ApiError(400, "昵称不能为空")
    for f in s.friends.values():
        if f["profile"]["nickname"] == nick:
            return {"friend_id": f["friend_id"], "nickname": nick, "action": "exists"}
    nums = [int(m.group(1)) for m in (re.fullmatch(r"f(\d+)", k) for k in s.friends) if m]
    fid = f"f{max(nums + [1000]) + 1}"
    prof = {k: "" for k in PROFILE_KEYS}
    prof["nickname"] = nick
    s.friends[fid] = {"friend_id": fid, "profile": prof, "updated_at": now(), "last_active": now(),
                      "relationship_score": 0.0, "note": "", "person_type": "", "wealth": 0, "pinned": False,
                      "user_tags": [], "avatar_url": s.default_avatar(fid)}
    return {"friend_id": fid, "nickname": nick, "action": "created"}


def r_friend_detail(s, a, q, b, tok):
    f = s.friend(a[0])
    j = s.friend_json(f)
    return {"friend": j, "rapport": {"rapport_stage": j["rapport_stage"], "total_turns": j["total_turns"]},
            "messages": [s.msg_json(m) for m in s.msgs_of(f["friend_id"])[-20:]]}


def r_friend_msgs(s, a, q, b, tok):
    f = s.friend(a[0])
    lim = as_int(q.get("limit"), "limit", 60)
    msgs = s.msgs_of(f["friend_id"])
    return {"messages": [s.msg_json(m) for m in (msgs[-lim:] if lim > 0 else msgs)]}


def r_wealth(s, a, q, b, tok):
    f = s.friend(a[0])
    w = as_int(b.get("wealth"), "财富值")
    if w < 0:
        raise ApiError(400, "财富值不能为负数")
    f["wealth"] = w
    return {"friend_id": f["friend_id"], "wealth": w}


def r_tags(s, a, q, b, tok):
    f = s.friend(a[0])
    f["user_tags"] = list(dict.fromkeys(str_list(b.get("tags"), "tags")))
    return {"friend_id": f["friend_id"], "user_tags": f["user_tags"]}


def r_pin(s, a, q, b, tok):
    f = s.friend(a[0])
    f["pinned"] = flag(b.get("pinned"))
    return {"friend_id": f["friend_id"], "pinned": f["pinned"]}


def r_order(s, a, q, b, tok):
    ids = b.get("ids")
    if not isinstance(ids, list):
        raise ApiError(400, "ids 必须是数组")
    s.order = [i for i in dict.fromkeys(str(x) for x in ids) if i in s.friends]
    return {"saved": len(s.order)}


def r_profile(s, a, q, b, tok):
    return {"profile": s.profile_json(s.friend(a[0]))}


def r_profile_put(s, a, q, b, tok):
    f = s.friend(a[0])
    for k in PROFILE_KEYS:
        if k in b:
            f["profile"][k] = "" if b[k] is None else str(b[k]).strip()
    f["updated_at"] = now()
    return {"profile": s.profile_json(f)}


def r_note_types(s, a, q, b, tok):
    return {"types": list(s.note_types)}


def r_note(s, a, q, b, tok):
    f = s.friend(a[0])
    return {"note": {"note": f["note"], "person_type": f["person_type"]}}


def r_note_put(s, a, q, b, tok):
    f = s.friend(a[0])
    for k in ("note", "person_type"):
        if k in b:
            f[k] = "" if b[k] is None else str(b[k]).strip()
    return r_note(s, a, q, b, tok)


def r_reply_list(s, a, q, b, tok):
    cat, text = q.get("category", "").strip(), q.get("", "").strip().lower()
    rows = [e for e in s.replies.values() if not cat or e["category"] == cat]
    if text:
        rows = [e for e in rows if text in e["std_question"].lower() or text in e["answer"].lower()
                or any(text in x.lower() for x in e["aliases"] + e["variants"])]
    rows.sort(key=lambda e: (-e["pinned"], -e["hit_count"], e["id"]))
    lim = as_int(q.get("limit"), "limit", 0)
    return {"entries": [dict(e) for e in (rows[:lim] if lim > 0 else rows)]}


def r_reply_cats(s, a, q, b, tok):
    return {"categories": cat_counts(s.replies.values())}


def reply_apply(e, b):
    for k in ("std_question", "answer", "category"):
        if k in b:
            e[k] = "" if b[k] is None else str(b[k]).strip()
    if "aliases" in b:
        e["aliases"] = str_list(b["aliases"], "aliases")
    if "variants" in b:
        e["variants"] = str_list(b["variants"], "variants")
    if "variants_json" in b:
        e["variants"] = str_list(b["variants_json"], "variants_json")
    if "pinned" in b:
        e["pinned"] = 1 if flag(b["pinned"]) else 0
    if not e["answer"]:
        raise ApiError(400, "答案不能为空")
    e["category"] = e["category"] or "未分类"


def r_reply_create(s, a, q, b, tok):
    e = {"std_question": "", "answer": "", "category": "", "aliases": [], "variants": []}
    reply_apply(e, b)
    e = Store.norm_reply(dict(e, id=max(list(s.replies) + [0]) + 1))
    s.replies[e["id"]] = e
    return {"entry": dict(e)}


def r_reply_update(s, a, q, b, tok):
    e = s.reply(a[0])
    tmp = dict(e, aliases=list(e["aliases"]), variants=list(e["variants"]))
    reply_apply(tmp, b)                           # validate before changing the stored entry
    e.update(tmp)
    return {"entry": dict(e)}


def r_reply_delete(s, a, q, b, tok):
    e = s.reply(a[0])
    del s.replies[e["id"]]
    return {"deleted": e["id"]}


def r_reply_hit(s, a, q, b, tok):
    e = s.reply(a[0])
    e["hit_count"] += 1
    vs = [v for v in e["variants"] if v.strip()]
    return {"id": e["id"], "hit_count": e["hit_count"], "variant": vs[(e["hit_count"] - 1) % len(vs)] if vs else None}


def r_quick_list(s, a, q, b, tok):
    cat, text = q.get("category", "").strip(), q.get("", "").strip().lower()
    rows = [x for x in s.quick.values() if (not cat or x["category"] == cat) and text in x["text"].lower()]
    rows.sort(key=lambda x: (-x["pinned"], x["sort_order"], -x["use_count"], x["id"]))
    return {"items": [dict(x) for x in rows]}


def r_quick_cats(s, a, q, b, tok):
    return {"categories": cat_counts(s.quick.values())}


def quick_apply(x, b):
    if "text" in b:
        x["text"] = "" if b["text"] is None else str(b["text"]).strip()
    if "category" in b:
        x["category"] = "" if b["category"] is None else str(b["category"]).strip()
    if "pinned" in b:
        x["pinned"] = 1 if flag(b["pinned"]) else 0
    if "sort_order" in b:
        x["sort_order"] = as_int(b["sort_order"], "sort_order")
    if not x["text"]:
        raise ApiError(400, "内容不能为空")
    x["category"] = x["category"] or "通用"


def r_quick_create(s, a, q, b, tok):
    x = {"id": max(list(s.quick) + [0]) + 1, "uid": "q-" + uuid.uuid4().hex[:8], "text": "", "category": "",
         "pinned": 0, "sort_order": max([v["sort_order"] for v in s.quick.values()] + [0]) + 1, "use_count": 0}
    quick_apply(x, b)
    s.quick[x["id"]] = x
    return {"item": dict(x)}


def r_quick_update(s, a, q, b, tok):
    x = s.quick_item(a[0])
    tmp = dict(x)
    quick_apply(tmp, b)
    x.update(tmp)
    return {"item": dict(x)}


def r_quick_delete(s, a, q, b, tok):
    x = s.quick_item(a[0])
    del s.quick[x["id"]]
    return {"deleted": x["id"]}


def r_quick_hit(s, a, q, b, tok):
    x = s.quick_item(a[0])
    x["use_count"] += 1
    return {"id": x["id"], "use_count": x["use_count"]}


def r_moments(s, a, q, b, tok):
    kind, lim = q.get("kind", "").strip(), as_int(q.get("limit"), "limit", 60)
    rows = [m for m in s.moments if not kind or m.get("kind") == kind]
    rows.sort(key=lambda m: (m.get("date", ""), m.get("episode", "")), reverse=True)
    counts = {"life": 0, "dh": 0}
    for m in s.moments:
        counts[m.get("kind") or "dh"] = counts.get(m.get("kind") or "dh", 0) + 1
    return {"episodes": [json.loads(json.dumps(m)) for m in (rows[:lim] if lim > 0 else rows)], "counts": counts}


def r_avatar_upload(s, a, q, b, tok):
    f = s.friend(a[0])
    ctype, data = b                               # (content type, bytes) from the multipart parser
    s.upload_seq += 1
    ext = {"image/jpeg": "jpg", "image/png": "png", "image/webp": "webp", "image/gif": "gif"}.get(ctype, "img")
    rel = f"media/uploads/{f['friend_id']}_{s.upload_seq}.{ext}"
    s.media[rel] = (ctype, data)
    f["avatar_url"] = rel
    return {"avatar_url": rel}


def r_avatar_reset(s, a, q, b, tok):
    f = s.friend(a[0])
    f["avatar_url"] = s.default_avatar(f["friend_id"])
    return {"avatar_url": f["avatar_url"]}


def r_update(s, a, q, b, tok):
    return dict(s.update)


SEG = r"([^/]+)"
ROUTES = [(m, re.compile("^/api/v1/" + p + "$"), fn, auth) for m, p, fn, auth in [
    ("POST", "auth/login", r_login, False), ("POST", "auth/logout", r_logout, True),
    ("GET", "health", r_health, False), ("GET", "app/update", r_update, False),
    ("GET", "stats/overview", r_overview, True),
    ("GET", "friends/list", r_friends, True), ("POST", "friends", r_add_friend, True),
    ("GET", f"friends/{SEG}", r_friend_detail, True), ("GET", f"friends/{SEG}/messages", r_friend_msgs, True),
    ("POST", "friendprefs/order", r_order, True),
    ("PUT", f"friendprefs/{SEG}/wealth", r_wealth, True), ("PUT", f"friendprefs/{SEG}/tags", r_tags, True),
    ("POST", f"friendprefs/{SEG}/pin", r_pin, True),
    ("GET", f"profiles/{SEG}", r_profile, True), ("PUT", f"profiles/{SEG}", r_profile_put, True),
    ("GET", "notes/types", r_note_types, True),
    ("GET", f"notes/{SEG}", r_note, True), ("PUT", f"notes/{SEG}", r_note_put, True),
    ("GET", "replylib/list", r_reply_list, True), ("GET", "replylib/categories", r_reply_cats, True),
    ("POST", "replylib", r_reply_create, True), ("PUT", f"replylib/{SEG}", r_reply_update, True),
    ("DELETE", f"replylib/{SEG}", r_reply_delete, True), ("POST", f"replylib/{SEG}/hit", r_reply_hit, True),
    ("GET", "quick/list", r_quick_list, True), ("GET", "quick/categories", r_quick_cats, True),
    ("POST", "quick", r_quick_create, True), ("PUT", f"quick/{SEG}", r_quick_update, True),
    ("DELETE", f"quick/{SEG}", r_quick_delete, True), ("POST", f"quick/{SEG}/hit", r_quick_hit, True),
    ("GET", "moments/list", r_moments, True),
    ("POST", f"avatars/{SEG}", r_avatar_upload, True), ("DELETE", f"avatars/{SEG}", r_avatar_reset, True),
]]


def parse_multipart(ctype, body):
    m = re.search(r'boundary="?([^";]+)"?', ctype or "")
    if not m:
        raise ApiError(400, "需要 multipart/form-data 请求")
    for part in body.split(b"--" + m.group(1).encode()):
        if b"\r\n\r\n" not in part:
            continue
        head, data = part.split(b"\r\n\r\n", 1)
        head = head.decode("utf-8", "replace")
        if not re.search(r'content-disposition:[^\r\n]*\bname="file"', head, re.I):
            continue
        data = data[:-2] if data.endswith(b"\r\n") else data
        ct = re.search(r"content-type:\s*([^\s;]+)", head, re.I)
        ct = ct.group(1).lower() if ct else ""
        if not ct.startswith("image/"):
            ct = "image/png" if data[:8] == b"\x89PNG\r\n\x1a\n" else "image/jpeg" if data[:2] == b"\xff\xd8" else ""
        if not data or not ct:
            raise ApiError(400, "请上传图片文件")
        return ct, data
    raise ApiError(400, "缺少文件字段 file")


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "StubApi/1.0"
    store = None

    def log_request(self, code="-", size="-"):
        sys.stderr.write(f"{time.strftime('%H:%M:%S')} {self.command} {self.path} -> {code}\n")

    def log_message(self, fmt, *args):
        pass

    def send(self, status, data, ctype="application/json; charset=utf-8"):
        if not isinstance(data, bytes):
            data = json.dumps(data, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(data)

    def read_body(self):
        if "chunked" in (self.headers.get("Transfer-Encoding") or "").lower():
            out = b""
            while True:
                n = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if n == 0:
                    while self.rfile.readline() not in (b"\r\n", b"\n", b""):
                        pass
                    return out
                out += self.rfile.read(n)
                self.rfile.readline()
        n = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(n) if n > 0 else b""

    def handle_any(self):
        s = self.store
        try:
            raw = self.read_body()
            parts = urlsplit(self.path)
            path = re.sub(r"/+", "/", parts.path)
            if len(path) > 1:
                path = path.rstrip("/")
            query = {k: v for k, v in parse_qsl(parts.query, keep_blank_values=True) if v != ""}
            rel = re.sub(r"^/(api/v1/)?", "", path)
            if rel.startswith("media/") and self.command in ("GET", "HEAD"):
                with s.lock:
                    hit = s.media_get(unquote(rel))
                if not hit:
                    raise ApiError(404, "文件不存在")
                return self.send(200, hit[1], hit[0])
            allowed = False
            for method, rx, fn, auth in ROUTES:
                m = rx.match(path)
                if not m:
                    continue
                allowed = True
                if method != self.command:
                    continue
                args = [unquote(g) for g in m.groups()]
                with s.lock:
                    tok = self.headers.get("X-Taqu-Token", "").strip()
                    if tok and s.tokens.get(tok, 0) < time.time():
                        s.tokens.pop(tok, None)
                        tok = ""
                    if auth and not tok:
                        raise ApiError(401, UNAUTH)
                    if fn is r_avatar_upload:
                        body = parse_multipart(self.headers.get("Content-Type"), raw)
                    else:
                        try:
                            body = json.loads(raw.decode("utf-8")) if raw.strip() else {}
                        except ValueError:
                            raise ApiError(400, "请求体不是有效的 JSON")
                        if not isinstance(body, dict):
                            raise ApiError(400, "请求体必须是 JSON 对象")
                    return self.send(200, fn(s, args, query, body, tok))
            raise ApiError(405 if allowed else 404, "方法不允许" if allowed else "接口不存在")
        except ApiError as e:
            self.send(e.status, {"message": e.message})
        except Exception as e:                    # keep the stub alive; report as JSON
            sys.stderr.write(f"error: {e!r}\n")
            self.send(500, {"message": f"服务器内部错误：{e}"})

    do_GET = do_POST = do_PUT = do_DELETE = do_HEAD = handle_any


def fake_apk(n=6144):
    out, h = b"", b"stub-release-package"
    while len(out) < n:
        h = hashlib.sha256(h).digest()
        out += h
    return b"PK\x03\x04" + out[:n - 4]


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    env = os.environ.get
    ap = argparse.ArgumentParser(description="Stand-in for the app's /api/v1 server.")
    ap.add_argument("--port", type=int, default=int(env("STUB_PORT", 8787)))
    ap.add_argument("--password", default=env("STUB_PASSWORD", "taqu123"))
    ap.add_argument("--token-ttl", type=int, default=int(env("STUB_TOKEN_TTL", 86400)))
    ap.add_argument("--seed", default=env("STUB_SEED", os.path.join(here, "seed.json")))
    ap.add_argument("--update-version-code", type=int, default=int(env("STUB_UPDATE_VERSION_CODE", 2)))
    ap.add_argument("--update-version-name", default=env("STUB_UPDATE_VERSION_NAME", "1.1.0"))
    ap.add_argument("--update-apk", default=env("STUB_UPDATE_APK", ""))
    opts = ap.parse_args()
    if opts.update_apk:
        with open(opts.update_apk, "rb") as fh:
            opts.update_apk_bytes = fh.read()
    else:
        opts.update_apk_bytes = fake_apk()
    with open(opts.seed, encoding="utf-8") as fh:
        Handler.store = Store(json.load(fh), opts)
    srv = ThreadingHTTPServer(("127.0.0.1", opts.port), Handler)
    srv.daemon_threads = True
    print(f"stub /api/v1 server on http://127.0.0.1:{srv.server_address[1]}  password: {opts.password}", flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        srv.server_close()


if __name__ == "__main__":
    main()
