#!/usr/bin/env python3
"""Stand-in for a JPD (Artifactory), which can't be had here: it is not the real product, only the two
replication calls that the service makes, for trying the service by hand. Python 3 standard library only.

Usage: python3 stubs/jpd_stub.py PORT DATA.json
DATA.json: {"replications": [{"sourceRepo", "targetUrl", "replicationType", "replicationStrategy"}, ...],
            "jobs": [ReplicationJobResponse as the JPD sends it, ...]}
Answers on 127.0.0.1:PORT under /artifactory/api/, so both http://127.0.0.1:PORT (a platform JPD)
and http://127.0.0.1:PORT/artifactory (a legacy one) reach it.
"""
import json
import sys
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlparse

API = "/artifactory/api/"


def millis(iso):
    return int(datetime.fromisoformat(iso).timestamp() * 1000)


def now_millis():
    return int(datetime.now(timezone.utc).timestamp() * 1000)


def matches(job, strategy, started_after, finished_before):
    details = job["jobDetails"]
    started = millis(details["startedAfter"])
    finished = None if details["jobStatus"] == "RUNNING" else millis(details["finishedBefore"])
    if strategy == "CONTAINED":
        return started >= started_after and (
            finished_before is None or (finished is not None and finished <= finished_before))
    window_end = now_millis() if finished_before is None else finished_before
    run_end = now_millis() if finished is None else finished
    return started <= window_end and run_end >= started_after


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, body=None):
        payload = b"" if body is None else json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)

    def do_GET(self):
        url = urlparse(self.path)
        if url.path != API + "replications/jobs":
            return self.reply(404, {"error": "not found"})
        query = {name: values[0] for name, values in parse_qs(url.query).items()}
        strategy = query.get("timeStrategy")
        if strategy not in ("CONTAINED", "OVERLAPPING"):
            return self.reply(400, {"error": f"unknown timeStrategy '{strategy}'"})
        started_after = int(query.get("startedAfter", 0))
        finished_before = int(query["finishedBefore"]) if "finishedBefore" in query else None
        self.reply(200, [job for job in DATA["jobs"] if matches(job, strategy, started_after, finished_before)])

    def do_POST(self):
        path = urlparse(self.path).path
        prefix = API + "replication/execute/"
        repo = unquote(path[len(prefix):]) if path.startswith(prefix) else None
        configured = [r for r in DATA["replications"] if r["sourceRepo"] == repo]
        if not configured:
            return self.reply(404, {"error": f"no replication of '{repo}'"})
        started = datetime.now(timezone.utc).isoformat()
        DATA["jobs"] += [{"jobDetails": {"jobStatus": "RUNNING", "startedAfter": started},
                          "replicationDetails": {"replicationMetaData": r}} for r in configured]
        self.reply(202)


if __name__ == "__main__":
    with open(sys.argv[2]) as data_file:
        DATA = json.load(data_file)
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
