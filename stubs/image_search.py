#!/usr/bin/python3
"""Stand-in for the Google Custom Search JSON API (image search), which cannot be had here.

Answers GET <base>/customsearch/v1?searchType=image&key=K&cx=C&q=TEXT&start=N[&num=M] in the JSON
shape the app's GoogleSearchEngine reads ("items"[].link, "items"[].image.thumbnailLink,
"queries".nextPage), from the images it holds in stubs/image_search/: an image matches when every
word of the query is a word of its file name (words split on "-"), e.g. "fruit" or "red apple".
Results are paged by start (1-based) and num (default and most 10); "nextPage" is given while more
results follow. A key not among IMAGE_SEARCH_KEYS (default "stub-key") is refused with 403, like an
account whose daily quota is used up. The images are served at <base>/images/<file>.

Settings (environment): IMAGE_SEARCH_PORT (8090), IMAGE_SEARCH_KEYS (comma-separated accepted keys),
IMAGE_SEARCH_DIR (the images' folder).
"""
import json
import os
import re
import sys
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
PORT = int(os.environ.get("IMAGE_SEARCH_PORT", "8090"))
KEYS = set(k for k in os.environ.get("IMAGE_SEARCH_KEYS", "stub-key").split(",") if k)
IMAGES = os.environ.get("IMAGE_SEARCH_DIR", os.path.join(HERE, "image_search"))
PAGE = 10


def error(code, status, reason, message):
    return code, {"error": {"code": code, "message": message, "status": status,
                            "errors": [{"message": message, "domain": "global", "reason": reason}]}}


def search(params, base):
    q = params.get("q", "")
    if params.get("searchType") != "image":
        return error(400, "INVALID_ARGUMENT", "invalid", "Only image searches are answered here")
    if params.get("key") not in KEYS:
        return error(403, "PERMISSION_DENIED", "dailyLimitExceeded", "This API key is refused or out of quota")
    if not params.get("cx") or not q.strip():
        return error(400, "INVALID_ARGUMENT", "invalid", "Missing cx or q")
    try:
        start, num = int(params.get("start", "1")), int(params.get("num", str(PAGE)))
    except ValueError:
        return error(400, "INVALID_ARGUMENT", "invalid", "Invalid start or num")
    if start < 1 or not 1 <= num <= PAGE:
        return error(400, "INVALID_ARGUMENT", "invalid", "Invalid start or num")

    words = q.lower().split()
    found = sorted(f for f in os.listdir(IMAGES) if f.endswith(".png")
                   and set(words) <= set(re.split(r"[-_]", f[:-4].lower())))
    page = found[start - 1:start - 1 + num]
    request = {"title": "Custom Search - " + q, "totalResults": str(len(found)), "searchTerms": q,
               "count": len(page), "startIndex": start, "searchType": "image"}
    body = {"kind": "customsearch#search", "queries": {"request": [request]},
            "searchInformation": {"totalResults": str(len(found))}}
    if start - 1 + num < len(found):
        body["queries"]["nextPage"] = [dict(request, startIndex=start + num)]
    if page:
        body["items"] = [{"kind": "customsearch#result", "title": f[:-4], "link": base + "/images/" + f,
                          "mime": "image/png", "fileFormat": "image/png",
                          "image": {"contextLink": base + "/images/" + f, "height": 16, "width": 16,
                                    "byteSize": os.path.getsize(os.path.join(IMAGES, f)),
                                    "thumbnailLink": base + "/images/" + f,
                                    "thumbnailHeight": 16, "thumbnailWidth": 16}} for f in page]
    return 200, body


class Handler(BaseHTTPRequestHandler):
    server_version = "image-search-stub"

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (self.log_date_time_string(), fmt % args))

    def answer(self, code, body, ctype):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def do_GET(self):
        url = urllib.parse.urlsplit(self.path)
        base = "http://" + (self.headers.get("Host") or "127.0.0.1:%d" % PORT)
        if url.path.endswith("/customsearch/v1"):
            params = {k: v[0] for k, v in urllib.parse.parse_qs(url.query, keep_blank_values=True).items()}
            code, body = search(params, base)
            return self.answer(code, json.dumps(body).encode("utf-8"), "application/json; charset=UTF-8")
        name = urllib.parse.unquote(url.path).rsplit("/", 1)[-1]
        path = os.path.join(IMAGES, name)
        if url.path.startswith("/images/") and name.endswith(".png") and os.path.isfile(path):
            with open(path, "rb") as f:
                return self.answer(200, f.read(), "image/png")
        self.answer(404, b"Not found", "text/plain")

    do_HEAD = do_GET


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", PORT), Handler)
    sys.stderr.write("image search stub listening on 127.0.0.1:%d\n" % PORT)
    server.serve_forever()
