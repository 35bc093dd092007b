#!/usr/bin/env python3
# Stand-in for the SDK's server (stubs/, not the real one): a small working replacement that keeps
# its state in memory and reads the item catalogue from catalogue.json beside it.
# Run: python3 stubs/server.py [port]   (default 8080, on 127.0.0.1)
# Every answer is JSON with "result": "success" or "failure"; the caller's token comes in X-Token.
import json, os, secrets, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

CATALOGUE = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "catalogue.json")))
LOCK = threading.Lock()
users = {}     # user_id -> {"inquiry_key", "datas": {key: {"value", "ver"}}, "items": {key: count}, "device", "logs"}
tokens = {}    # token -> user_id
restored = {}  # a token whose user was restored elsewhere -> the fresh user's token (None until asked)
recovers = {}  # recover id -> (password, user_id)


def new_user():
    user_id = secrets.token_hex(8)
    users[user_id] = {"inquiry_key": secrets.token_hex(4).upper(), "datas": {}, "items": {}, "device": None, "logs": []}
    token = secrets.token_hex(16)
    tokens[token] = user_id
    return token


def init(user, body, token):
    if not body.get("media_key"):
        return None
    if body.get("token"):
        if body["token"] not in tokens:
            return None
        token = body["token"]
    else:
        token = new_user()
    user_id = tokens[token]
    return {"token": token, "user_id": user_id, "inquiry_key": users[user_id]["inquiry_key"]}


def push_device(user, body, token):
    user["device"] = body["token"]
    return {}


def datas_get(user, body, token):
    return {"datastores": [{"key": k, "value": d["value"], "ver": d["ver"]} for k, d in user["datas"].items()]}


def datas_put(user, body, token):
    # A write below the stored version is refused (the answer fails); an accepted one stores the
    # version the client holds, a new key starting at 1, as the client counts them.
    stale = False
    for row in body["datastores"]:
        if row["ver"] < user["datas"].get(row["key"], {"ver": 0})["ver"]:
            stale = True
        else:
            user["datas"][row["key"]] = {"value": row["value"], "ver": max(row["ver"], 1)}
    return None if stale else {}


def items_get(user, body, token):
    return {"categories": CATALOGUE["categories"],
            "items": [{"key": k, "count": c} for k, c in user["items"].items()]}


def items_put(user, body, token):
    for row in body["items"]:
        user["items"][row["key"]] = row["count"]
    return {}


def items_log(user, body, token):
    user["logs"].append({"type": body["type"], "productId": body["productId"]})
    return {}


def recover_generate(user, body, token):
    recover_id, password = secrets.token_hex(4).upper(), str(secrets.randbelow(10 ** 8)).zfill(8)
    recovers[recover_id] = (password, tokens[token])
    return {"recover_id": recover_id, "password": password}


def recover_restore(user, body, token):
    found = recovers.get(body.get("recover_id"))
    if not found or found[0] != body.get("password"):
        return None
    for old in [t for t, u in tokens.items() if u == found[1]]:
        del tokens[old]
        restored[old] = None
    new_token = secrets.token_hex(16)
    tokens[new_token] = found[1]
    return {"token": new_token}


def recover_is_restored(user, body, token):
    if token not in restored:
        return {"restored": False}
    if restored[token] is None:
        restored[token] = new_user()
    return {"restored": True, "token": restored[token]}


# path -> (method, handler, who may call: "any", "user" (a known token), "old" (a known or restored token))
ROUTES = {
    "/init": ("POST", init, "any"),
    "/push/device": ("POST", push_device, "user"),
    "/datas/get": ("GET", datas_get, "user"),
    "/datas/put": ("PUT", datas_put, "user"),
    "/items/get": ("GET", items_get, "user"),
    "/items/put": ("PUT", items_put, "user"),
    "/items/log": ("POST", items_log, "user"),
    "/recover/generate": ("POST", recover_generate, "user"),
    "/recover/restore": ("POST", recover_restore, "user"),
    "/recover/is_restored": ("GET", recover_is_restored, "old"),
}


class Handler(BaseHTTPRequestHandler):
    def handle_call(self):
        route = ROUTES.get(self.path)
        length = int(self.headers.get("Content-Length") or 0)
        answer = None
        try:
            body = json.loads(self.rfile.read(length) or b"{}")
            token = self.headers.get("X-Token", "")
            with LOCK:
                known = token in tokens or (route and route[2] == "old" and token in restored)
                if route and route[0] == self.command and (route[2] == "any" or known):
                    answer = route[1](users.get(tokens.get(token)), body, token)
        except (ValueError, KeyError, TypeError, AttributeError):
            answer = None
        answer = {"result": "failure"} if answer is None else dict(answer, result="success")
        data = json.dumps(answer).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    do_GET = do_POST = do_PUT = handle_call

    def log_message(self, format, *args):
        pass


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8080), Handler)
    print("stub server on port %d" % server.server_address[1], flush=True)
    server.serve_forever()
