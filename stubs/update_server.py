#!/usr/bin/env python3
# Stand-in update server: serves the version information it is started with as the JSON
# document that UpdateClient.fetchLatest reads (GET /update.json); every other path is 404.
# Start: python3 stubs/update_server.py --port 8092 --version-code 13 --version-name 1.3 \
#            --notes "修复若干问题" --url http://127.0.0.1:8092/app.apk   (listens on 127.0.0.1 only)
# UpdateClient asks under the licence server's base address, so point the app at it with
# -Dwebcloner.auth.url=http://127.0.0.1:8092
import argparse
import json
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


def make_handler(info):
    data = json.dumps(info, ensure_ascii=False).encode("utf-8")

    class Handler(BaseHTTPRequestHandler):
        def do_GET(self):
            if self.path.split("?")[0] != "/update.json":
                self.send_error(404)
                return
            self.send_response(200)
            self.send_header("Content-Type", "application/json; charset=utf-8")
            self.send_header("Content-Length", str(len(data)))
            self.send_header("Connection", "close")  # one request per connection
            self.end_headers()
            self.wfile.write(data)

    return Handler


def main():
    ap = argparse.ArgumentParser(description="update server stand-in")
    ap.add_argument("--port", type=int, default=8092)
    ap.add_argument("--version-code", type=int, required=True)
    ap.add_argument("--version-name", required=True)
    ap.add_argument("--notes", default="")
    ap.add_argument("--url", required=True, help="download address of the new build")
    args = ap.parse_args()
    info = {"versionCode": args.version_code, "versionName": args.version_name, "notes": args.notes,
            "downloadUrl": args.url, "downloadUrls": [args.url]}
    ThreadingHTTPServer(("127.0.0.1", args.port), make_handler(info)).serve_forever()


if __name__ == "__main__":
    main()
