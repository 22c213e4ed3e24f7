#!/usr/bin/env python3
# Stand-in for the licence server that ALWAYS refuses; the real licence server is not rebuilt.
# Every POST to /clonerapi.php (any action: check, activate, claim, check_update) gets HTTP 200
# JSON {"ok": false, "msg": "..."} and never a token, so the app's licence check stays closed.
# Start: python3 stubs/licence_server.py --port 8090   (listens on 127.0.0.1 only)
# Point the app at it with -Dwebcloner.auth.url=http://127.0.0.1:8090
import argparse
import json
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8", "replace")
        if self.path.split("?")[0] != "/clonerapi.php":
            self.send_error(404)
            return
        action = parse_qs(body).get("action", [""])[0]
        self.reply({"ok": False, "msg": "授权服务器拒绝：本地替身服务器不签发授权（%s）" % (action or "无操作")})

    def reply(self, obj):
        data = json.dumps(obj, ensure_ascii=False).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.send_header("Connection", "close")  # one request per connection: AuthClient does not retry on a dropped one
        self.end_headers()
        self.wfile.write(data)


def main():
    ap = argparse.ArgumentParser(description="licence server stand-in that always refuses")
    ap.add_argument("--port", type=int, default=8090)
    args = ap.parse_args()
    ThreadingHTTPServer(("127.0.0.1", args.port), Handler).serve_forever()


if __name__ == "__main__":
    main()
