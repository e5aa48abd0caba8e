"""Stand-in for ALM Octane's REST API (not the real product): API-key sign-in with session cookies and the
shared space and workspace calls the programs make, on the "octane" part of the seed data, kept in memory.
Started by servers.py."""
import re

from servers import Handler, compare, now_text

COLLECTIONS = {"defects": ("defect",), "stories": ("story",), "sprints": ("sprint",), "releases": ("release",),
               "list_nodes": ("list_node",), "work_items": ("defect", "story", "quality_story", "feature", "epic")}
SPACE_TYPES = {"users": "user", "workspaces": "workspace", "workspace_roles": "workspace_role", "roles": "role"}


def split_top(text, sep):
    """Splits at sep where it stands outside {…} and ^…^."""
    parts, depth, quoted, start = [], 0, False, 0
    for i, c in enumerate(text):
        if c == "^":
            quoted = not quoted
        elif not quoted and c in "{}":
            depth += 1 if c == "{" else -1
        elif not quoted and depth == 0 and c == sep:
            parts.append(text[start:i])
            start = i + 1
    return parts + [text[start:]]


def parse_query(text):
    """Octane's query language: conditions `field OP value` joined by `;`, a value being ^text^, a number,
    null or {conditions} on the referenced entity."""
    text = text.strip()
    if len(text) >= 2 and text[0] == text[-1] == '"':
        text = text[1:-1]
    conditions = []
    for part in split_top(text, ";"):
        if not part.strip():
            continue
        found = re.fullmatch(r"\s*(\w+)\s+(EQ|GE|GT|LE|LT)\s+(.+?)\s*", part, re.S)
        if not found:
            raise ValueError("invalid query condition: " + part.strip())
        field, op, raw = found.groups()
        if raw.startswith("{") and raw.endswith("}"):
            value = parse_query(raw[1:-1])
        elif len(raw) >= 2 and raw[0] == raw[-1] == "^":
            value = raw[1:-1]
        else:
            value = None if raw == "null" else raw
        conditions.append((field, op, value))
    return conditions


class Octane(Handler):
    routes = [
        ("POST", r"/authentication/sign_in", "sign_in"),
        ("GET", r"/api/shared_spaces/(\w+)/(users|workspaces|workspace_roles|roles)", "space_list"),
        ("POST", r"/api/shared_spaces/(\w+)/users", "create_users"),
        ("PUT", r"/api/shared_spaces/(\w+)/users", "update_users"),
        ("GET", r"/api/shared_spaces/(\w+)/workspaces/(\w+)/workspace_users", "workspace_users"),
        ("GET", r"/api/shared_spaces/(\w+)/workspaces/(\w+)/workspace_users/users/(\w+)", "workspace_user"),
        ("GET", r"/api/shared_spaces/(\w+)/workspaces/(\w+)/(\w+)", "item_list"),
        ("PUT", r"/api/shared_spaces/(\w+)/workspaces/(\w+)/(\w+)/(\w+)", "update_item"),
    ]

    def dispatch(self):
        if self.path.startswith("/api/") and not set(self.cookie_values("LWSSO_COOKIE_KEY")) & self.state.sessions.keys():
            self.read_body()
            return self.error(401, "VALIDATION_ERROR: unauthorized, sign in first")
        try:
            return Handler.dispatch(self)
        except (KeyError, ValueError) as e:
            return self.error(400, "invalid request: %s" % e)

    def sign_in(self, query):
        """Signs in by API key (client_id, client_secret) or by a user's name and password (user, password)."""
        body = self.read_json()
        users = [u for s in self.state.data["shared_spaces"].values() for u in s["users"]]
        key = next((k for k in self.state.data["api_keys"]
                    if k["client_id"] == body.get("client_id") and k["client_secret"] == body.get("client_secret")), None) \
            or next(({"user": u["name"]} for u in users
                     if body.get("password") and u["name"] == body.get("user") and u.get("password") == body.get("password")), None)
        if key is None:
            return self.error(401, "AUTHENTICATION_FAILED: wrong client id or secret")
        token = self.state.token()
        self.state.sessions[token] = key["user"]
        self.reply(200, None, [("Set-Cookie", "OCTANE_USER=%s; Path=/" % key["user"]),
                               ("Set-Cookie", "LWSSO_COOKIE_KEY=%s; Path=/" % token)])

    # entities

    def space(self, space_id):
        space = self.state.data["shared_spaces"].get(space_id)
        if space is None:
            raise KeyError("shared space " + space_id)
        return space

    def resolve(self, space, ref):
        """The entity a {"type","id"} reference points at, else None."""
        if not isinstance(ref, dict) or "id" not in ref:
            return None
        pools = [space[c] for c, t in SPACE_TYPES.items() if t == ref.get("type")] or list(space["items"].values())
        return next((e for pool in pools for e in pool if str(e["id"]) == str(ref["id"]) and e.get("type", ref.get("type")) == ref.get("type")), None)

    def expand(self, space, value):
        if isinstance(value, dict) and "data" in value:
            refs = [self.expand(space, r) for r in value["data"]]
            return {"total_count": len(refs), "data": refs}
        if isinstance(value, dict) and "id" in value:
            target = self.resolve(space, value) or {}
            return {"type": value.get("type"), "id": str(value["id"]), "name": target.get("name")}
        return value

    def render(self, space, entity, fields, kind):
        out = {"type": kind, "id": str(entity["id"])}
        names = [f for f in fields.split(",") if f] if fields else [f for f in entity if f != "password"]
        for name in names:
            if name not in ("id", "type"):
                out[name] = self.expand(space, entity.get(name))
        return out

    def matches(self, space, entity, conditions):
        for field, op, value in conditions:
            actual = entity.get(field)
            if isinstance(value, list):
                refs = actual["data"] if isinstance(actual, dict) and "data" in actual else [actual]
                if not any(self.matches(space, t, value) for t in (self.resolve(space, r) for r in refs) if t):
                    return False
            elif not compare(actual if not isinstance(actual, dict) else actual.get("id"), op, value):
                return False
        return True

    def page(self, space, entities, query, kind):
        conditions = parse_query(query.get("query", ""))
        found = [e for e in entities if self.matches(space, e, conditions)]
        offset = int(query.get("offset") or 0)
        limit = int(query.get("limit") or 100)
        self.reply(200, {"total_count": len(found), "exceeds_total_count": False,
                         "data": [self.render(space, e, query.get("fields"), kind(e)) for e in found[offset:offset + limit]]})

    # shared space

    def space_list(self, query, space_id, collection):
        space = self.space(space_id)
        self.page(space, space[collection], query, lambda e: SPACE_TYPES[collection])

    def set_fields(self, entity, values):
        for name, value in values.items():
            if name in ("id", "type"):
                continue
            if isinstance(value, dict) and "data" in value:
                value = {"data": [{"type": r.get("type"), "id": str(r["id"])} for r in value["data"]]}
            elif isinstance(value, dict) and "id" in value:
                value = {"type": value.get("type"), "id": str(value["id"])}
            entity[name] = value

    def create_users(self, query, space_id):
        space = self.space(space_id)
        created = []
        for values in self.read_json()["data"]:
            user = {"id": str(max([int(u["id"]) for u in space["users"]] + [0]) + 1), "workspace_roles": {"data": []}}
            self.set_fields(user, values)
            user.setdefault("full_name", (user.get("first_name", "") + " " + user.get("last_name", "")).strip())
            space["users"].append(user)
            created.append(self.render(space, user, None, "user"))
        self.reply(201, {"total_count": len(created), "data": created})

    def update_users(self, query, space_id):
        space = self.space(space_id)
        values = self.read_json()["data"][0]
        conditions = parse_query(query.get("query", ""))
        found = [u for u in space["users"] if self.matches(space, u, conditions)]
        for ref in (values.get("workspace_roles") or {"data": []})["data"]:
            if self.resolve(space, ref) is None:
                raise KeyError("no %s with id %s" % (ref.get("type"), ref.get("id")))
        for user in found:
            self.set_fields(user, values)
        self.reply(200, {"total_count": len(found), "data": [self.render(space, u, None, "user") for u in found]})

    # workspace

    def members(self, space, workspace_id):
        def holds_role(user):
            roles = [self.resolve(space, r) for r in (user.get("workspace_roles") or {"data": []})["data"]]
            return any(r and r["workspace"]["id"] == workspace_id for r in roles)
        return [u for u in space["users"] if holds_role(u)]

    def workspace_users(self, query, space_id, workspace_id):
        space = self.space(space_id)
        self.page(space, self.members(space, workspace_id), query, lambda e: "workspace_user")

    def workspace_user(self, query, space_id, workspace_id, user_id):
        space = self.space(space_id)
        user = next((u for u in self.members(space, workspace_id) if u["id"] == user_id), None)
        if user is None:
            return self.error(404, "ENTITY_NOT_FOUND: workspace_user " + user_id)
        self.reply(200, self.render(space, user, query.get("fields"), "workspace_user"))

    def items(self, space, workspace_id, collection):
        if workspace_id not in space["items"]:
            raise KeyError("workspace " + workspace_id)
        kinds = COLLECTIONS.get(collection, (collection.rstrip("s"),))
        return [e for e in space["items"][workspace_id] if e["type"] in kinds]

    def item_list(self, query, space_id, workspace_id, collection):
        space = self.space(space_id)
        self.page(space, self.items(space, workspace_id, collection), query, lambda e: e["type"])

    def update_item(self, query, space_id, workspace_id, collection, item_id):
        space = self.space(space_id)
        values = self.read_json()
        item = next((e for e in self.items(space, workspace_id, collection) if e["id"] == item_id), None)
        if item is None:
            return self.error(404, "ENTITY_NOT_FOUND: %s %s" % (collection, item_id))
        self.set_fields(item, values)
        item["last_modified"] = now_text()
        self.reply(200, self.render(space, item, None, item["type"]))
