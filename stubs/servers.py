#!/usr/bin/env python3
"""Stand-ins for the four servers the programs talk to: ALM Octane, Jira Server, ALM (Quality Center)
and Azure DevOps. Only the REST calls the programs make, kept in memory, seeded from stubs/seed.json.
They are not the real products. Python 3 standard library only.

    python3 stubs/servers.py [--octane-port 8081] [--jira-port 8082] [--alm-port 8083] [--azure-port 8084]
                             [--data stubs/seed.json]

Port 0 takes a free port. Each server prints `<name> http://127.0.0.1:<port>` once it listens."""
import argparse
import base64
import json
import os
import re
import sys
import threading
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs


def dumps(obj):
    return json.dumps(obj, separators=(",", ":"))


def as_instant(text):
    """A date or date-time as an aware datetime (UTC when no zone is given), else None."""
    if not isinstance(text, str):
        return None
    t = text.strip()
    t = re.sub(r"([+-]\d\d)(\d\d)$", r"\1:\2", t)  # +0000 -> +00:00
    try:
        d = datetime.fromisoformat(t.replace(" ", "T", 1) if re.match(r"\d{4}-\d\d-\d\d \d", t) else t)
    except ValueError:
        return None
    return d if d.tzinfo else d.replace(tzinfo=timezone.utc)


def compare(left, op, right):
    """Compares two field values: as instants when both read as dates, as numbers, else as text."""
    if op in ("EQ", "=") and (left is None or right is None):
        return left is None and right is None
    if left is None or right is None:
        return False
    a, b = as_instant(left), as_instant(right)
    if a is None or b is None:
        try:
            a, b = float(left), float(right)
        except (TypeError, ValueError):
            a, b = str(left).lower(), str(right).lower()
    return {"EQ": a == b, "=": a == b, "GT": a > b, ">": a > b, "GE": a >= b, ">=": a >= b,
            "LT": a < b, "<": a < b, "LE": a <= b, "<=": a <= b}[op]


def now_text():
    return datetime.now(timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")


class Handler(BaseHTTPRequestHandler):
    """Routes requests to the methods a subclass lists in `routes` as (method, path pattern, name)."""
    protocol_version = "HTTP/1.1"
    routes = []
    state = None

    def log_message(self, *args):
        pass

    def reply(self, code, body=None, headers=(), content_type="application/json"):
        data = body if isinstance(body, bytes) else (b"" if body is None else dumps(body).encode())
        self.send_response(code)
        for name, value in headers:
            self.send_header(name, value)
        if body is not None:
            self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def error(self, code, message):
        self.reply(code, {"error_code": code, "description": message})

    def read_body(self):
        length = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(length) if length else b""

    def read_json(self):
        return json.loads(self.read_body() or b"{}")

    def basic_auth(self):
        """(user, password) of a Basic Authorization header, else None."""
        value = self.headers.get("Authorization") or ""
        if not value.startswith("Basic "):
            return None
        try:
            user, _, password = base64.b64decode(value[6:]).decode().partition(":")
        except ValueError:
            return None
        return user, password

    def cookie_values(self, name):
        """Every value of that cookie in the request's Cookie headers."""
        found = []
        for header in self.headers.get_all("Cookie") or []:
            for part in header.split(";"):
                key, _, value = part.strip().partition("=")
                if key == name:
                    found.append(value)
        return found

    def dispatch(self):
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        with self.state.lock:
            for method, pattern, name in self.routes:
                match = re.fullmatch(pattern, url.path)
                if method == self.command and match:
                    return getattr(self, name)(query, *match.groups())
            self.read_body()
            self.error(404, "no such resource: " + self.command + " " + url.path)

    def do_GET(self):
        self.dispatch()

    do_POST = do_PUT = do_DELETE = do_GET


class State:
    def __init__(self, data):
        self.lock = threading.RLock()
        self.data = data
        self.sessions = {}

    def token(self):
        return base64.b32encode(os.urandom(10)).decode()


def serve(name, handler_class, data, port):
    handler = type(handler_class.__name__, (handler_class,), {"state": State(data)})
    server = ThreadingHTTPServer(("127.0.0.1", port), handler)
    server.daemon_threads = True
    threading.Thread(target=server.serve_forever, daemon=True).start()
    print(name, "http://127.0.0.1:%d" % server.server_address[1], flush=True)
    return server


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    sys.path.insert(0, here)
    import alm, azure, jira, octane
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--data", default=os.path.join(here, "seed.json"))
    for name, port in (("octane", 8081), ("jira", 8082), ("alm", 8083), ("azure", 8084)):
        parser.add_argument("--%s-port" % name, type=int, default=port)
    args = parser.parse_args()
    with open(args.data, encoding="utf-8") as f:
        data = json.load(f)
    serve("octane", octane.Octane, data["octane"], args.octane_port)
    serve("jira", jira.Jira, data["jira"], args.jira_port)
    serve("alm", alm.Alm, data["alm"], args.alm_port)
    serve("azure", azure.Azure, data["azure"], args.azure_port)
    try:
        threading.Event().wait()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
