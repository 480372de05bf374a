#!/usr/bin/env python3
"""Stand-in for the agent's management server (a server that commands other machines is not
rebuilt). Serves the agent's API on 127.0.0.1 over HTTP (server_url) and HTTPS (https_server) from
a policy file, and prints each request and its answer.

Usage: mdm_server.py POLICY.json WORKDIR FILESDIR
WORKDIR holds ca.der, server.pem and server.key (made by stubs/run-device with openssl);
FILESDIR holds the files served under /files/ for install_apk.
"""
import json
import os
import re
import secrets
import ssl
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse

policy_path, work, files = sys.argv[1:4]
policy = json.load(open(policy_path, encoding="utf-8"))
devices = {}  # device token -> device id
handed_out = set()  # (device id, command id)


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def answer(self, code, body, kind="application/json"):
        data = body if isinstance(body, bytes) else json.dumps(body, ensure_ascii=False).encode()
        shown = f"{len(data)} bytes" if isinstance(body, bytes) else data.decode()
        print(f"server: {self.command} {self.path} -> {code} {shown}", flush=True)
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def device(self):
        return devices.get(self.headers.get("Authorization", "").removeprefix("Bearer "))

    def do_GET(self):
        if self.path == "/api/time":
            return self.answer(200, {"utc_ms": int(time.time() * 1000)})
        if self.path == "/ca.der":
            return self.answer(200, open(os.path.join(work, "ca.der"), "rb").read(), "application/x-x509-ca-cert")
        path = os.path.join(files, os.path.basename(self.path))
        if self.path.startswith("/files/") and os.path.isfile(path):
            return self.answer(200, open(path, "rb").read(), "application/vnd.android.package-archive")
        self.answer(404, {"error": "not found"})

    def do_POST(self):
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        print(f"server: {self.command} {self.path} <- {json.dumps(body, ensure_ascii=False)}", flush=True)
        if self.path == "/api/enroll":
            if body.get("enrollment_token") != policy["enrollment_token"]:
                return self.answer(403, {"error": "unknown enrollment token"})
            device_id = f"device-{len(devices) + 1}"
            token = secrets.token_hex(16)
            devices[token] = device_id
            return self.answer(200, {"device_id": device_id, "device_token": token})
        device_id = self.device()
        if device_id is None:
            return self.answer(401, {"error": "unknown device token"})
        if self.path == "/api/sync":
            commands = [c for c in policy.get("commands", []) if (device_id, c["id"]) not in handed_out]
            handed_out.update((device_id, c["id"]) for c in commands)
            answer = {key: policy.get(key) for key in ("time_config", "profile", "kiosk")}
            return self.answer(200, answer | {"commands": commands})
        if re.fullmatch(r"/api/commands/\d+/result", self.path):
            return self.answer(200, {})
        self.answer(404, {"error": "not found"})


def serve(url, tls):
    server = ThreadingHTTPServer(("127.0.0.1", urlparse(url).port), Handler)
    if tls:
        context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        context.load_cert_chain(os.path.join(work, "server.pem"), os.path.join(work, "server.key"))
        server.socket = context.wrap_socket(server.socket, server_side=True)
    print(f"server: listening on {url}", flush=True)
    threading.Thread(target=server.serve_forever, daemon=True).start()


serve(policy["server_url"], False)
serve(policy["https_server"], True)
threading.Event().wait()
