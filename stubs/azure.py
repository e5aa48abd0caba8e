"""Stand-in for Azure DevOps' work item tracking REST API (not the real product): reading a work item's fields
and uploading an attachment, with Basic auth by personal access token, on the "azure" part of the seed data,
kept in memory. Started by servers.py."""
from servers import Handler


class Azure(Handler):
    routes = [
        ("GET", r"/([^/]+)/_apis/wit/workitems/(\d+)", "workitem"),
        ("POST", r"/([^/]+)/_apis/wit/attachments", "upload"),
        ("GET", r"/([^/]+)/_apis/wit/attachments/([\w-]+)", "attachment"),
    ]

    def dispatch(self):
        user = self.basic_auth()
        if user is None or user[1] not in self.state.data["pats"]:
            self.read_body()
            return self.reply(401, b"Access Denied: The Personal Access Token used has expired or is not valid.", content_type="text/plain")
        return Handler.dispatch(self)

    def organization(self, name):
        return self.state.data["organizations"].get(name)

    def base(self, org):
        return "http://" + self.headers["Host"] + "/" + org + "/_apis/wit/"

    def workitem(self, query, org, item_id):
        item = next((w for w in (self.organization(org) or {}).get("workitems", []) if str(w["id"]) == item_id), None)
        if item is None:
            return self.reply(404, {"message": "TF401232: Work item %s does not exist, or you do not have permissions to read it." % item_id,
                                    "typeKey": "WorkItemUnauthorizedAccessException"})
        asked = [f for f in query.get("fields", "").split(",") if f] or list(item["fields"])
        self.reply(200, {"id": item["id"], "rev": item["rev"], "fields": {f: item["fields"][f] for f in asked if f in item["fields"]},
                         "url": self.base(org) + "workItems/" + item_id})

    def upload(self, query, org):
        body = self.read_body()
        if self.organization(org) is None:
            return self.reply(404, {"message": "organization not found: " + org})
        attachments = self.organization(org).setdefault("attachments", {})
        attachment_id = "%08d-0000-0000-0000-000000000000" % (len(attachments) + 1)
        attachments[attachment_id] = (query.get("fileName", ""), body)
        self.reply(201, {"id": attachment_id, "url": self.base(org) + "attachments/" + attachment_id})

    def attachment(self, query, org, attachment_id):
        stored = (self.organization(org) or {}).get("attachments", {}).get(attachment_id)
        if stored is None:
            return self.reply(404, {"message": "attachment not found: " + attachment_id})
        self.reply(200, stored[1], content_type="application/octet-stream")
