#!/usr/bin/env python3
"""Stand-in for the social web server that the app is a client of, which can't be had here.

A small working replacement: Python 3's standard library only, state in memory, seeded from
seed.json beside this file. It serves only the calls that NativeApi makes, with JSON bodies.

    python3 stubs/server.py [port]    binds 127.0.0.1 (port 0 picks a free one) and prints
                                      "listening on http://127.0.0.1:PORT" when it is ready

POST /login sets the cookies `session` and `csrf_token`. Every other route answers 401 without a
valid session, and a POST or DELETE also needs the header X-CSRF-Token equal to the csrf cookie.
An error answers {"error": message}.

    POST   /login                      {username, password} -> {user}
    GET    /feed                       -> {stories}
    GET    /posts/ID                   -> {post, comments}
    POST   /posts/ID/like              -> {liked, likeCount}
    POST   /posts/ID/comments          {body} -> {comments}
    DELETE /posts/ID                   (author only)
    GET    /messages                   -> {conversations}
    POST   /messages                   {userIds} -> {id}  (the existing one with those members, or new)
    GET    /messages/ID[?before=MSG]   -> {conversation, messages, hasOlder}  (pages of PAGE_SIZE)
    POST   /messages/ID                multipart: body, attachment -> {messages}
    GET    /messages/ID/events         text/event-stream: "event: refresh" on each new message
    GET    /attachments/NAME           an uploaded attachment
    GET    /friends                    -> {friends}
    POST   /friends/requests           {userId}
    DELETE /friends/USER_ID
    GET    /users/NAME                 -> profile
    GET    /users/NAME/friends         -> {friends}
    POST   /pokes                      {userId}
    POST   /pokes/ID/back              answers a poke and pokes its sender
    GET    /events                     -> {events}: those the user made, is invited to or answered
    POST   /events/ID/rsvp             {status: going | maybe | declined}
    GET    /notes                      -> {notes}
    POST   /notes/ID/like              -> {liked, likeCount}
    GET    /notifications              -> {notifications, pokes}; marks them read
    GET    /notifications/poll         -> {messages, activity, friends}: unread counts
"""
import email.parser
import email.policy
import json
import os
import re
import secrets
import sys
import threading
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

PAGE_SIZE = 10
WALL_PAGE_SIZE = 20
MAX_MESSAGE_LENGTH = 2000
RSVP_STATUSES = ("going", "maybe", "declined")


class ApiError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status


def now():
    return datetime.now(timezone.utc).strftime("%Y-%m-%d %H:%M")


class Store:
    """The server's state; every route runs under its lock (`changed` wakes event streams)."""

    def __init__(self, seed):
        self.changed = threading.Condition()
        self.users = {u["id"]: u for u in seed["users"]}
        self.friendships = seed["friendships"]
        self.posts = {p["id"]: p for p in seed["posts"]}
        self.events = {e["id"]: e for e in seed["events"]}
        self.notes = {n["id"]: n for n in seed["notes"]}
        self.notifications = seed["notifications"]
        self.pokes = seed["pokes"]
        self.conversations = {}
        self.messages = []
        for c in seed["conversations"]:
            self.conversations[c["id"]] = {"id": c["id"], "members": c["members"], "read": {}}
            for sender, body in c["messages"]:
                self.add_message(c["id"], sender, body, "2026-12-10 12:00")
        self.attachments = {}
        self.sessions = {}

    def next_id(self, items):
        return max((i["id"] for i in items), default=0) + 1

    def user(self, user_id):
        if user_id not in self.users:
            raise ApiError(404, "User not found.")
        return self.users[user_id]

    def by_name(self, username):
        for u in self.users.values():
            if u["username"] == username:
                return u
        raise ApiError(404, "User not found.")

    def add_message(self, conversation_id, sender, body, created_at, attachment=None):
        name, kind, url = attachment or ("", "", "")
        self.messages.append({"id": self.next_id(self.messages), "conversation": conversation_id,
                              "sender": sender, "body": body, "createdAt": created_at,
                              "attachmentName": name, "attachmentKind": kind, "attachmentUrl": url})

    def add_notification(self, user_id, kind, message, actor, target):
        self.notifications.append({"id": self.next_id(self.notifications), "user": user_id, "type": kind,
                                   "message": message, "actor": actor, "createdAt": now(),
                                   "targetUrl": target, "read": False, "count": 1})

    # --- shapes the app reads -------------------------------------------------------------
    def native_user(self, u):
        return {"id": u["id"], "username": u["username"], "displayName": u["displayName"], "avatarUrl": ""}

    def post_json(self, p, me):
        author, wall = self.users[p["author"]], self.users[p["wall"]]
        return {"id": p["id"], "authorId": author["id"], "authorName": author["displayName"],
                "authorUsername": author["username"], "authorAvatarUrl": "",
                "wallOwnerName": wall["displayName"], "wallOwnerUsername": wall["username"],
                "body": p["body"], "imageUrl": p["imageUrl"], "createdAt": p["createdAt"],
                "likeCount": len(p["likes"]), "commentCount": len(p["comments"]), "likedByMe": me in p["likes"]}

    def comments_json(self, p):
        return [{"authorName": self.users[c["author"]]["displayName"],
                 "authorUsername": self.users[c["author"]]["username"],
                 "body": c["body"], "createdAt": c["createdAt"]} for c in p["comments"]]

    def message_json(self, m):
        sender = self.users[m["sender"]]
        return dict({k: v for k, v in m.items() if k not in ("conversation", "sender")},
                    senderId=sender["id"], senderName=sender["displayName"], senderUsername=sender["username"])

    def conversation_json(self, c, me):
        others = [self.users[i] for i in c["members"] if i != me]
        messages = self.conversation_messages(c)
        last = messages[-1] if messages else None
        read_up_to = c["read"].get(me, 0)
        return {"id": c["id"], "displayName": ", ".join(u["displayName"] for u in others),
                "otherUserUsername": others[0]["username"] if others else "",
                "lastMessage": (last["body"] or last["attachmentName"]) if last else "",
                "unreadCount": sum(1 for m in messages if m["sender"] != me and m["id"] > read_up_to)}

    # --- rules ------------------------------------------------------------------------------
    def friendship(self, a, b):
        for f in self.friendships:
            if {f["from"], f["to"]} == {a, b}:
                return f
        return None

    def friend_status(self, me, other):
        f = self.friendship(me, other)
        if f is None:
            return "none"
        if f["status"] == "accepted":
            return "friends"
        return "pending_sent" if f["from"] == me else "pending_received"

    def friends_of(self, user_id):
        return [self.users[f["to"] if f["from"] == user_id else f["from"]] for f in self.friendships
                if f["status"] == "accepted" and user_id in (f["from"], f["to"])]

    def conversation(self, conversation_id, me):
        c = self.conversations.get(conversation_id)
        if c is None or me not in c["members"]:
            raise ApiError(404, "Conversation not found.")
        return c

    def conversation_messages(self, c):
        return [m for m in self.messages if m["conversation"] == c["id"]]

    def post(self, post_id):
        if post_id not in self.posts:
            raise ApiError(404, "Post not found.")
        return self.posts[post_id]

    def toggle_like(self, likes, me):
        if me in likes:
            likes.remove(me)
        else:
            likes.append(me)
        return {"liked": me in likes, "likeCount": len(likes)}

    def unread_counts(self, me):
        messages = sum(self.conversation_json(c, me)["unreadCount"]
                       for c in self.conversations.values() if me in c["members"])
        activity = sum(1 for n in self.notifications if n["user"] == me and not n["read"])
        friends = sum(1 for f in self.friendships if f["to"] == me and f["status"] == "pending")
        return {"messages": messages, "activity": activity, "friends": friends}


ROUTES = []


def route(method, pattern):
    def register(handler):
        ROUTES.append((method, re.compile(pattern + "$"), handler))
        return handler
    return register


@route("GET", r"/feed")
def feed(store, me, request):
    circle = {me} | {u["id"] for u in store.friends_of(me)}
    stories = []
    for p in sorted(store.posts.values(), key=lambda p: p["createdAt"], reverse=True):
        if p["author"] in circle or p["wall"] in circle:
            post = store.post_json(p, me)
            on_wall = f" \u25b8 {post['wallOwnerName']}" if p["wall"] != p["author"] else ""
            stories.append({"type": "post", "postId": p["id"], "authorId": p["author"],
                            "authorUsername": post["authorUsername"], "title": post["authorName"] + on_wall,
                            "subtitle": "@" + post["authorUsername"], "body": p["body"],
                            "imageUrl": p["imageUrl"], "meta": p["createdAt"], "targetUrl": f"/posts/{p['id']}",
                            "likeCount": post["likeCount"], "commentCount": post["commentCount"],
                            "likedByMe": post["likedByMe"]})
    return {"stories": stories}


@route("GET", r"/posts/(\d+)")
def get_post(store, me, request, post_id):
    p = store.post(int(post_id))
    return {"post": store.post_json(p, me), "comments": store.comments_json(p)}


@route("POST", r"/posts/(\d+)/like")
def like_post(store, me, request, post_id):
    return store.toggle_like(store.post(int(post_id))["likes"], me)


@route("POST", r"/posts/(\d+)/comments")
def add_comment(store, me, request, post_id):
    p = store.post(int(post_id))
    body = str(request.json().get("body", "")).strip()
    if not body:
        raise ApiError(400, "A comment needs some text.")
    p["comments"].append({"author": me, "body": body, "createdAt": now()})
    if p["author"] != me:
        store.add_notification(p["author"], "comment", store.users[me]["displayName"] + " commented on your post",
                               me, f"/posts/{p['id']}")
    return {"comments": store.comments_json(p)}


@route("DELETE", r"/posts/(\d+)")
def delete_post(store, me, request, post_id):
    if store.post(int(post_id))["author"] != me:
        raise ApiError(403, "Only the author can delete a post.")
    del store.posts[int(post_id)]
    return {}


@route("GET", r"/messages")
def conversations(store, me, request):
    mine = [store.conversation_json(c, me) for c in store.conversations.values() if me in c["members"]]
    last_id = {c["id"]: max((m["id"] for m in store.conversation_messages(c)), default=0)
               for c in store.conversations.values()}
    return {"conversations": sorted(mine, key=lambda c: last_id[c["id"]], reverse=True)}


@route("POST", r"/messages")
def create_conversation(store, me, request):
    members = {me} | {store.user(int(i))["id"] for i in request.json().get("userIds", [])}
    if len(members) < 2:
        raise ApiError(400, "Pick someone to write to.")
    for c in store.conversations.values():
        if set(c["members"]) == members:
            return {"id": c["id"]}
    conversation_id = max(store.conversations, default=0) + 1
    store.conversations[conversation_id] = {"id": conversation_id, "members": sorted(members), "read": {}}
    return {"id": conversation_id}


@route("GET", r"/messages/(\d+)")
def get_conversation(store, me, request, conversation_id):
    c = store.conversation(int(conversation_id), me)
    messages = store.conversation_messages(c)
    before = request.query.get("before")
    if before:
        messages = [m for m in messages if m["id"] < int(before[0])]
    elif messages:
        c["read"][me] = messages[-1]["id"]
    return {"conversation": store.conversation_json(c, me), "hasOlder": len(messages) > PAGE_SIZE,
            "messages": [store.message_json(m) for m in messages[-PAGE_SIZE:]]}


@route("POST", r"/messages/(\d+)")
def send_message(store, me, request, conversation_id):
    c = store.conversation(int(conversation_id), me)
    fields = request.multipart()
    body = fields.get("body", ("", "", b""))[2].decode("utf-8").strip()
    attachment = None
    if "attachment" in fields:
        filename, content_type, data = fields["attachment"]
        name = str(len(store.attachments) + 1)
        store.attachments[name] = (content_type, data)
        kind = "image" if content_type.startswith("image/") else "file"
        attachment = (filename or "attachment", kind, f"/attachments/{name}")
    if not body and attachment is None:
        raise ApiError(400, "A message needs text or an attachment.")
    if len(body) > MAX_MESSAGE_LENGTH:
        raise ApiError(400, f"Messages are limited to {MAX_MESSAGE_LENGTH} characters.")
    store.add_message(c["id"], me, body, now(), attachment)
    c["read"][me] = store.messages[-1]["id"]
    store.changed.notify_all()
    return {"messages": [store.message_json(m) for m in store.conversation_messages(c)[-PAGE_SIZE:]]}


@route("GET", r"/friends")
def friends(store, me, request):
    return {"friends": [store.native_user(u) for u in store.friends_of(me)]}


@route("POST", r"/friends/requests")
def friend_request(store, me, request):
    other = store.user(int(request.json().get("userId", 0)))["id"]
    if other == me or store.friendship(me, other) is not None:
        raise ApiError(400, "You are already friends or a request is pending.")
    store.friendships.append({"from": me, "to": other, "status": "pending"})
    return {}


@route("DELETE", r"/friends/(\d+)")
def unfriend(store, me, request, user_id):
    f = store.friendship(me, int(user_id))
    if f is None or f["status"] != "accepted":
        raise ApiError(404, "You are not friends.")
    store.friendships.remove(f)
    return {}


@route("GET", r"/users/([^/]+)")
def profile(store, me, request, username):
    u = store.by_name(username)
    partner = store.by_name(u["partner"]) if u["partner"] else None
    wall = sorted((p for p in store.posts.values() if p["wall"] == u["id"]),
                  key=lambda p: p["createdAt"], reverse=True)
    user = {k: u[k] for k in ("id", "username", "displayName", "bio", "bannerColor", "gender",
                              "relationshipStatus", "createdAt")}
    user.update(avatarUrl="", relationshipPartnerName=partner["displayName"] if partner else "",
                relationshipPartnerUsername=partner["username"] if partner else "")
    return {"user": user, "friendStatus": "self" if u["id"] == me else store.friend_status(me, u["id"]),
            "friendCount": len(store.friends_of(u["id"])), "isOwnProfile": u["id"] == me,
            "posts": [store.post_json(p, me) for p in wall[:WALL_PAGE_SIZE]],
            "hasMorePosts": len(wall) > WALL_PAGE_SIZE, "page": 1}


@route("GET", r"/users/([^/]+)/friends")
def user_friends(store, me, request, username):
    return {"friends": [store.native_user(u) for u in store.friends_of(store.by_name(username)["id"])]}


@route("POST", r"/pokes")
def poke(store, me, request):
    other = store.user(int(request.json().get("userId", 0)))["id"]
    if other == me:
        raise ApiError(400, "You can't poke yourself.")
    store.pokes.append({"id": store.next_id(store.pokes), "from": me, "to": other,
                        "createdAt": now(), "responded": False})
    return {}


@route("POST", r"/pokes/(\d+)/back")
def poke_back(store, me, request, poke_id):
    p = next((p for p in store.pokes if p["id"] == int(poke_id) and p["to"] == me), None)
    if p is None:
        raise ApiError(404, "Poke not found.")
    if p["responded"]:
        raise ApiError(400, "You already poked back.")
    p["responded"] = True
    store.pokes.append({"id": store.next_id(store.pokes), "from": me, "to": p["from"],
                        "createdAt": now(), "responded": False})
    return {}


@route("GET", r"/events")
def events(store, me, request):
    result = []
    for e in sorted(store.events.values(), key=lambda e: e["id"]):
        if me != e["creator"] and me not in e["invited"] and str(me) not in e["rsvps"]:
            continue
        counts = list(e["rsvps"].values())
        result.append({"id": e["id"], "creatorId": e["creator"], "creatorName": store.users[e["creator"]]["displayName"],
                       "title": e["title"], "description": e["description"], "location": e["location"],
                       "eventDate": e["eventDate"], "createdAt": e["createdAt"],
                       "goingCount": counts.count("going"), "maybeCount": counts.count("maybe"),
                       "myRsvp": e["rsvps"].get(str(me), ""), "invited": me in e["invited"]})
    return {"events": result}


@route("POST", r"/events/(\d+)/rsvp")
def rsvp(store, me, request, event_id):
    if int(event_id) not in store.events:
        raise ApiError(404, "Event not found.")
    status = request.json().get("status")
    if status not in RSVP_STATUSES:
        raise ApiError(400, "Answer going, maybe or declined.")
    store.events[int(event_id)]["rsvps"][str(me)] = status
    return {}


@route("GET", r"/notes")
def notes(store, me, request):
    result = []
    for n in sorted(store.notes.values(), key=lambda n: n["createdAt"], reverse=True):
        author = store.users[n["author"]]
        result.append({"id": n["id"], "authorId": author["id"], "authorName": author["displayName"],
                       "authorUsername": author["username"], "authorAvatarUrl": "", "title": n["title"],
                       "body": n["body"], "createdAt": n["createdAt"], "updatedAt": n["updatedAt"],
                       "likeCount": len(n["likes"]), "likedByMe": me in n["likes"], "commentCount": n["comments"]})
    return {"notes": result}


@route("POST", r"/notes/(\d+)/like")
def like_note(store, me, request, note_id):
    if int(note_id) not in store.notes:
        raise ApiError(404, "Note not found.")
    return store.toggle_like(store.notes[int(note_id)]["likes"], me)


@route("GET", r"/notifications")
def notifications(store, me, request):
    mine = sorted((n for n in store.notifications if n["user"] == me), key=lambda n: n["id"], reverse=True)
    result = [dict({k: v for k, v in n.items() if k not in ("user", "actor")},
                   actorName=store.users[n["actor"]]["displayName"], actorAvatarUrl="") for n in mine]
    for n in mine:
        n["read"] = True
    pokes = [{"id": p["id"], "fromName": store.users[p["from"]]["displayName"], "fromAvatar": "",
              "createdAt": p["createdAt"], "responded": p["responded"]}
             for p in sorted(store.pokes, key=lambda p: p["id"], reverse=True) if p["to"] == me]
    return {"notifications": result, "pokes": pokes}


@route("GET", r"/notifications/poll")
def poll(store, me, request):
    return store.unread_counts(me)


class Handler(BaseHTTPRequestHandler):
    store = None

    def do_GET(self):
        self.dispatch("GET")

    def do_POST(self):
        self.dispatch("POST")

    def do_DELETE(self):
        self.dispatch("DELETE")

    def log_message(self, format, *args):
        pass

    def body(self):
        if not hasattr(self, "_body"):
            self._body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        return self._body

    def json(self):
        try:
            return json.loads(self.body() or b"{}")
        except ValueError:
            raise ApiError(400, "The request body is not JSON.")

    def multipart(self):
        """Form fields by name: (filename, content type, bytes)."""
        head = f"Content-Type: {self.headers.get('Content-Type', '')}\r\n\r\n".encode()
        message = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(head + self.body())
        if not message.is_multipart():
            raise ApiError(400, "Expected a multipart form.")
        return {part.get_param("name", header="content-disposition"):
                (part.get_filename() or "", part.get_content_type(), part.get_payload(decode=True) or b"")
                for part in message.iter_parts()}

    def cookies(self):
        pairs = (c.strip().split("=", 1) for c in self.headers.get("Cookie", "").split(";") if "=" in c)
        return {k: v for k, v in pairs}

    def dispatch(self, method):
        url = urlsplit(self.path)
        self.query = parse_qs(url.query)
        store = self.store
        try:
            if method == "POST" and url.path == "/login":
                return self.login()
            session = store.sessions.get(self.cookies().get("session", ""))
            if session is None:
                raise ApiError(401, "Sign in first.")
            if method != "GET" and self.headers.get("X-CSRF-Token") != session["csrf"]:
                raise ApiError(403, "Missing or wrong CSRF token.")
            me = session["user"]
            events = re.fullmatch(r"/messages/(\d+)/events", url.path)
            if method == "GET" and events:
                return self.event_stream(me, int(events.group(1)))
            attachment = re.fullmatch(r"/attachments/([^/]+)", url.path)
            if method == "GET" and attachment:
                return self.attachment(attachment.group(1))
            for route_method, pattern, handler in ROUTES:
                match = pattern.match(url.path)
                if route_method == method and match:
                    with store.changed:
                        return self.reply(200, handler(store, me, self, *match.groups()))
            raise ApiError(404, "No such route.")
        except ApiError as error:
            self.reply(error.status, {"error": str(error)})

    def reply(self, status, payload, headers=()):
        data = json.dumps(payload).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        for name, value in headers:
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(data)

    def login(self):
        fields = self.json()
        user = next((u for u in self.store.users.values() if u["username"] == fields.get("username")), None)
        if user is None or user["password"] != fields.get("password"):
            raise ApiError(401, "Wrong user name or password.")
        token, csrf = secrets.token_hex(16), secrets.token_hex(16)
        self.store.sessions[token] = {"user": user["id"], "csrf": csrf}
        self.reply(200, {"user": self.store.native_user(user)},
                   [("Set-Cookie", f"session={token}; Path=/; HttpOnly"), ("Set-Cookie", f"csrf_token={csrf}; Path=/")])

    def attachment(self, name):
        if name not in self.store.attachments:
            raise ApiError(404, "Attachment not found.")
        content_type, data = self.store.attachments[name]
        self.send_response(200)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def event_stream(self, me, conversation_id):
        store = self.store
        with store.changed:
            c = store.conversation(conversation_id, me)
            seen = len(store.conversation_messages(c))
        self.send_response(200)
        self.send_header("Content-Type", "text/event-stream")
        self.send_header("Cache-Control", "no-cache")
        self.end_headers()
        try:
            while True:
                with store.changed:
                    store.changed.wait(timeout=15)
                    count = len(store.conversation_messages(c))
                # A comment line keeps the client's read timeout from firing while all is quiet.
                self.wfile.write(b"event: refresh\ndata: {}\n\n" if count > seen else b": keep-alive\n\n")
                self.wfile.flush()
                seen = count
        except OSError:
            pass


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "seed.json")) as f:
        Handler.store = Store(json.load(f))
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    server.daemon_threads = True
    print(f"listening on http://127.0.0.1:{server.server_port}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
