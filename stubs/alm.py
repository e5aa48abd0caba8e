"""Stand-in for ALM (Quality Center)'s REST API (not the real product): authentication point, site session and
the defect, release-cycle and requirement calls the programs make, on the "alm" part of the seed data, kept
in memory. Started by servers.py."""
import re
from datetime import datetime

from servers import Handler, compare


def parse_query(text):
    """ALM's query: {field[condition];field[condition]}, a condition being >'v', >=, <, <=, = or a plain value."""
    text = text.strip()
    if len(text) >= 2 and text[0] == text[-1] == '"':
        text = text[1:-1]
    text = text.strip()
    if not (text.startswith("{") and text.endswith("}")):
        raise ValueError("a query is enclosed in {}: " + text)
    conditions = []
    for field, condition in re.findall(r"\s*([\w.-]+)\s*\[(.*?)\]\s*;?", text[1:-1]):
        op, value = re.fullmatch(r"\s*(>=|<=|<>|=|>|<)?\s*(.*?)\s*", condition).groups()
        if len(value) >= 2 and value[0] == value[-1] and value[0] in "'\"":
            value = value[1:-1]
        conditions.append((field, op or "=", value))
    return conditions


def matches(entity, conditions):
    for field, op, value in conditions:
        actual = entity.get(field)
        if op == "<>":
            if compare(actual, "=", value):
                return False
        elif not compare(None if actual is None else str(actual), op, value):
            return False
    return True


def as_fields(kind, entity):
    """An entity in the Fields form of ALM's rest/ interface."""
    def values(v):
        return [] if v is None else [{"value": str(x)} for x in (v if isinstance(v, list) else [v])]
    return {"Type": kind, "Fields": [{"Name": k, "values": values(v)} for k, v in entity.items()]}


class Alm(Handler):
    routes = [
        ("GET", r"/qcbin/authentication-point/authenticate", "authenticate"),
        ("GET", r"/qcbin/authentication-point/logout", "logout"),
        ("POST", r"/qcbin/rest/site-session", "open_session"),
        ("DELETE", r"/qcbin/rest/site-session", "close_session"),
        ("GET", r"/qcbin/api/domains/([^/]+)/projects/([^/]+)/defects", "defects"),
        ("PUT", r"/qcbin/api/domains/([^/]+)/projects/([^/]+)/defects/(\w+)", "update_defect"),
        ("GET", r"/qcbin/rest/domains/([^/]+)/projects/([^/]+)/release-cycles", "release_cycles"),
        ("GET", r"/qcbin/rest/domains/([^/]+)/projects/([^/]+)/requirements/(\w+)", "requirement"),
        ("PUT", r"/qcbin/rest/domains/([^/]+)/projects/([^/]+)/requirements/(\w+)", "update_requirement"),
    ]

    def dispatch(self):
        sessions = self.state.sessions
        path = self.path.split("?")[0]
        if path.startswith("/qcbin/authentication-point/"):
            return Handler.dispatch(self)
        lwsso = [v for v in self.cookie_values("LWSSO_COOKIE_KEY") if sessions.get(v) == "LWSSO_COOKIE_KEY"]
        qc = [v for v in self.cookie_values("QCSession") if sessions.get(v) == "QCSession"]
        if not lwsso or not (qc or path == "/qcbin/rest/site-session"):
            self.read_body()
            return self.error(401, "Authentication failed. Browser based integrations - to login append '?login-form-required=y' to the url you tried to access.")
        try:
            return Handler.dispatch(self)
        except (KeyError, ValueError) as e:
            return self.error(400, "invalid request: %s" % e)

    def set_cookie(self, code, name):
        token = self.state.token()
        self.state.sessions[token] = name
        self.reply(code, None, [("Set-Cookie", "%s=%s; Path=/" % (name, token))])

    def authenticate(self, query):
        user = self.basic_auth()
        if user is None or {"name": user[0], "password": user[1]} not in self.state.data["users"]:
            return self.error(401, "Authentication failed.")
        self.set_cookie(200, "LWSSO_COOKIE_KEY")

    def end(self, name):
        for value in self.cookie_values(name):
            self.state.sessions.pop(value, None)
        self.reply(200)

    def logout(self, query):
        self.end("LWSSO_COOKIE_KEY")

    def open_session(self, query):
        self.read_body()
        self.set_cookie(201, "QCSession")

    def close_session(self, query):
        self.end("QCSession")

    def project(self, domain, project):
        return self.state.data["domains"][domain][project]

    def defects(self, query, domain, project):
        defects = self.project(domain, project)["defects"]
        names = list(dict.fromkeys(k for d in defects for k in d))
        found = [d for d in defects if matches(d, parse_query(query.get("query") or "{}"))]
        offset, limit = int(query.get("offset") or 0), int(query.get("limit") or 100)
        self.reply(200, {"data": [{n: d.get(n) for n in names} for d in found[offset:offset + limit]], "total": len(found)})

    def update_defect(self, query, domain, project, defect_id):
        defect = next((d for d in self.project(domain, project)["defects"] if str(d["id"]) == defect_id), None)
        values = self.read_json()
        if defect is None:
            return self.error(404, "Entity not found: defect " + defect_id)
        defect.update({k: v for k, v in values.items() if k != "id"})
        defect["last-modified"] = datetime.now().strftime("%Y-%m-%d %H:%M:%S")
        self.reply(200, defect)

    def release_cycles(self, query, domain, project):
        cycles = [c for c in self.project(domain, project)["release-cycles"] if matches(c, parse_query(query.get("query") or "{}"))]
        self.reply(200, {"entities": [as_fields("release-cycle", c) for c in cycles], "TotalResults": len(cycles)})

    def find_requirement(self, domain, project, requirement_id):
        return next((r for r in self.project(domain, project)["requirements"] if str(r["id"]) == requirement_id), None)

    def requirement(self, query, domain, project, requirement_id):
        requirement = self.find_requirement(domain, project, requirement_id)
        if requirement is None:
            return self.error(404, "Entity not found: requirement " + requirement_id)
        self.reply(200, as_fields("requirement", requirement))

    def update_requirement(self, query, domain, project, requirement_id):
        requirement = self.find_requirement(domain, project, requirement_id)
        body = self.read_json()
        if requirement is None:
            return self.error(404, "Entity not found: requirement " + requirement_id)
        for field in body["Fields"]:
            requirement[field["Name"]] = [v["value"] for v in field["values"]]
        requirement["last-modified"] = datetime.now().strftime("%Y-%m-%d %H:%M:%S")
        self.requirement(query, domain, project, requirement_id)
