#!/usr/bin/env python3
"""Stand-in for the cloud servers the app calls (not the real services): one HTTP server on this
machine's loopback that the `rubeltv.cloud` setting points every cloud base URL at. The requests
are handled by storage.py (Firebase Storage, Firestore and the owner's sign-in) and drive.py
(Google Drive and its OAuth sign-in); each keeps its data in memory.

Usage: python3 stubs/cloud.py [port]   (default 8790)
"""
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs

import drive
import storage


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def reply(self, code, body=b"", headers=None, ctype="application/json"):
        if isinstance(body, str):
            body = body.encode("utf-8")
        self.send_response(code)
        for k, v in (headers or {}).items():
            self.send_header(k, v)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def serve(self, method):
        u = urlsplit(self.path)
        n = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(n) if n else b""
        query = {k: v[0] for k, v in parse_qs(u.query).items()}
        for part in (storage, drive):
            if part.handle(self, method, u.path, query, body):
                return
        self.reply(404, '{"error":"not found"}')

    def do_GET(self): self.serve("GET")
    def do_POST(self): self.serve("POST")
    def do_PUT(self): self.serve("PUT")
    def do_PATCH(self): self.serve("PATCH")
    def do_DELETE(self): self.serve("DELETE")
    def do_OPTIONS(self):  # the page's preflight before a JSON POST
        self.reply(204, b"", {"Access-Control-Allow-Origin": "*", "Access-Control-Allow-Headers": "*",
                              "Access-Control-Allow-Methods": "GET, POST, PUT, PATCH, DELETE"})


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8790
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
