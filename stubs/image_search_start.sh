#!/usr/bin/env bash
# Stand-in for the image search (Google Custom Search JSON API): starts stubs/image_search.py on
# 127.0.0.1:$IMAGE_SEARCH_PORT (default 8090) in the background and waits until it answers; does
# nothing when something already answers there. Needs only Debian's python3.
# Settings (environment): IMAGE_SEARCH_PORT, IMAGE_SEARCH_KEYS (accepted API keys, default
# "stub-key"), IMAGE_SEARCH_LOG.
set -euo pipefail
cd "$(dirname "$0")"

export IMAGE_SEARCH_PORT="${IMAGE_SEARCH_PORT:-8090}"
log="${IMAGE_SEARCH_LOG:-/tmp/psl-image-search.log}"

answers() { (exec 3<>"/dev/tcp/127.0.0.1/$IMAGE_SEARCH_PORT") 2>/dev/null; }
if answers; then
  echo "image search stub: something already answers on 127.0.0.1:$IMAGE_SEARCH_PORT"
  exit 0
fi

setsid /usr/bin/python3 image_search.py >>"$log" 2>&1 < /dev/null &
echo $! > /tmp/psl-image-search.pid
for _ in $(seq 100); do
  if answers; then echo "image search stub: listening on 127.0.0.1:$IMAGE_SEARCH_PORT (log: $log)"; exit 0; fi
  sleep 0.1
done
echo "image search stub: did not start; see $log" >&2
exit 1
