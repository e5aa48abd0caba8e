"""Stand-in for Jira Server's REST API v2 (not the real product): just the calls the programs make,
on the users, groups, projects and issues of the "jira" part of the seed data. Started by servers.py."""
import re

from servers import Handler, compare


class Jira(Handler):
    routes = [
        ("GET", r"/rest/api/2/groups/picker", "groups_picker"),
        ("GET", r"/rest/api/2/group", "group"),
        ("GET", r"/rest/api/2/project/([^/]+)", "project"),
        ("GET", r"/rest/api/2/project/([^/]+)/role/([^/]+)", "project_role"),
        ("GET", r"/rest/api/2/user/search", "user_search"),
        ("GET", r"/rest/api/2/issue/([^/]+)", "issue"),
        ("GET", r"/rest/api/2/search", "search"),
    ]

    def dispatch(self):
        user = self.basic_auth()
        known = {u["name"]: [u["password"]] + u.get("api_tokens", []) for u in self.state.data["users"] if "password" in u}
        if user is None or user[1] not in known.get(user[0], []):
            self.read_body()
            return self.reply(401, {"errorMessages": ["You are not authenticated. Authentication required to perform this operation."], "errors": {}})
        return Handler.dispatch(self)

    def user_json(self, name):
        user = next(u for u in self.state.data["users"] if u["name"] == name)
        return {k: user[k] for k in ("key", "name", "displayName", "emailAddress") if k in user}

    @staticmethod
    def window(query):
        start = int(query.get("startAt") or 0)
        return start, start + int(query.get("maxResults") or 50)

    def groups_picker(self, query):
        groups = sorted(self.state.data["groups"])
        start, end = self.window(query)
        self.reply(200, {"header": "Showing %d of %d matching groups" % (len(groups[start:end]), len(groups)),
                         "total": len(groups), "groups": [{"name": g, "html": g} for g in groups[start:end]]})

    def group(self, query):
        name = query.get("groupname")
        members = self.state.data["groups"].get(name)
        if members is None:
            return self.reply(404, {"errorMessages": ["The group '%s' does not exist." % name], "errors": {}})
        found = re.search(r"users\[(\d+):(\d+)\]", query.get("expand", ""))
        start, end = (int(found.group(1)), int(found.group(2))) if found else (0, 50)
        self.reply(200, {"name": name, "users": {"size": len(members), "items": [self.user_json(m) for m in members[start:end]],
                                                 "max-results": 50, "start-index": start, "end-index": end}})

    def find_project(self, key):
        return next((p for p in self.state.data["projects"] if p["key"] == key), None)

    def project(self, query, key):
        project = self.find_project(key)
        if project is None:
            return self.reply(404, {"errorMessages": ["No project could be found with key '%s'." % key], "errors": {}})
        base = "http://" + self.headers["Host"] + "/rest/api/2/project/" + key + "/role/"
        self.reply(200, {"key": key, "name": project["name"], "roles": {r["name"]: base + str(r["id"]) for r in project["roles"]}})

    def project_role(self, query, key, role_id):
        project = self.find_project(key)
        role = project and next((r for r in project["roles"] if str(r["id"]) == role_id), None)
        if role is None:
            return self.reply(404, {"errorMessages": ["Can not retrieve a role actor for a null project role."], "errors": {}})
        actors = [{"name": g, "displayName": g, "type": "atlassian-group-role-actor"} for g in role.get("groups", [])]
        actors += [{"name": u, "displayName": self.user_json(u)["displayName"], "type": "atlassian-user-role-actor"} for u in role.get("users", [])]
        self.reply(200, {"id": role["id"], "name": role["name"], "actors": actors})

    def user_search(self, query):
        text = query.get("username", "").lower()
        found = [self.user_json(u["name"]) for u in self.state.data["users"]
                 if any(u.get(k, "").lower().startswith(text) for k in ("name", "displayName", "emailAddress"))]
        self.reply(200, found)

    def issue_json(self, issue):
        return {"expand": "renderedFields,names,schema,operations,editmeta,changelog,versionedRepresentations",
                "id": str(issue["id"]), "key": issue["key"], "fields": issue["fields"]}

    def issue(self, query, key):
        issue = next((i for i in self.state.data["issues"] if i["key"] == key), None)
        if issue is None:
            return self.reply(404, {"errorMessages": ["Issue Does Not Exist"], "errors": {}})
        body = self.issue_json(issue)
        if "names" in query.get("expand", ""):
            body["names"] = self.state.data["names"]
        self.reply(200, body)

    @staticmethod
    def field_value(issue, field):
        fields = issue["fields"]
        field = field.lower()
        if field == "project":
            return fields["project"]["key"]
        if field in ("type", "issuetype"):
            return fields["issuetype"]["name"]
        return fields.get(field)

    def matches(self, issue, jql):
        for clause in re.split(r"\s+and\s+", jql.strip(), flags=re.I):
            found = re.fullmatch(r"\s*(\w+)\s*(!=|>=|<=|=|>|<)\s*\"?(.*?)\"?\s*", clause)
            if not found:
                raise ValueError("Error in the JQL Query: " + clause)
            field, op, value = found.groups()
            actual = self.field_value(issue, field)
            if op == "!=":
                if compare(actual, "=", value):
                    return False
            elif not compare(actual, op, value):
                return False
        return True

    def search(self, query):
        try:
            found = [i for i in self.state.data["issues"] if self.matches(i, query.get("jql", ""))]
        except ValueError as e:
            return self.reply(400, {"errorMessages": [str(e)], "errors": {}})
        start, end = self.window(query)
        self.reply(200, {"expand": "names,schema", "startAt": start, "maxResults": end - start, "total": len(found),
                         "issues": [self.issue_json(i) for i in found[start:end]]})
