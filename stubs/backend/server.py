#!/usr/bin/env python3
"""Stand-in for the reseller backend that ApiService calls, which can't be had here. It answers login,
PIN check, logout, the VPN profile list and the profile downloads from data.json and the .ovpn files
beside it; devices are kept in memory. Run: python3 stubs/backend/server.py PORT"""
import base64, datetime, json, os, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = json.load(open(os.path.join(HERE, "data.json")))
devices = {}


def refusal(pin):
    entry = DATA["pins"].get(pin)
    if entry is None:
        return "PIN not found"
    if entry["blocked"]:
        return "PIN is blocked"
    if entry["expiry"] < datetime.date.today().isoformat():
        return "Pin expired"


class Backend(BaseHTTPRequestHandler):
    def send(self, body, kind="application/json"):
        self.send_response(200)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        form = parse_qs(self.rfile.read(int(self.headers.get("Content-Length", 0))).decode())
        pin = form.get("login_pin", [""])[0]
        refused = refusal(pin)
        if self.path == "/reseller/api/user/login":
            if not refused:
                devices[pin] = form.get("unique_key", [""])[0]
            data = refused or "Logged in successfully"
        elif self.path == "/reseller/api/check/pin":
            data = refused or (DATA["pins"][pin]["expiry"] if devices.get(pin) else "IMI blank")
        elif self.path == "/reseller/api/user/logout":
            devices.pop(pin, None)
            data = "Logged out successfully"
        else:
            return self.send_error(404)
        self.send(json.dumps({"message": "error" if refused else "success", "data": data}).encode())

    def do_GET(self):
        profiles = {"files/" + p["file"]: p for p in DATA["profiles"]}
        if self.path.startswith("/reseller/api/vpn/setting/"):
            files = [{"file_name": p["country"], "profile_name": p["file"], "download_url": url,
                      "credentials": base64.b64encode(p["credentials"].encode()).decode()} for url, p in profiles.items()]
            self.send(json.dumps({"success": True, "message": "VPN profiles", "data": files}).encode())
        elif self.path[1:] in profiles:
            self.send(open(os.path.join(HERE, self.path[len("/files/"):]), "rb").read(), "application/x-openvpn-profile")
        else:
            self.send_error(404)


ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Backend).serve_forever()
