#!/usr/bin/env bash
# Stand-in for the city's server and for outside web APIs, used by the tests and the start command:
# runs CMD ARGS... with stubs/server/server.py up on 127.0.0.1:${STUB_PORT:-18081} (dir <repo>/.stub),
# then stops the server and exits with CMD's status.
set -u
here="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
repo="$(cd "$here/../.." && pwd)"
port="${STUB_PORT:-18081}"
[ $# -gt 0 ] || { echo "usage: $0 CMD [ARGS...]" >&2; exit 2; }
up() { (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; }
if up; then
  echo "with-server.sh: something already answers on 127.0.0.1:$port; stop it or set STUB_PORT" >&2
  exit 1
fi
python3 "$here/server.py" --port "$port" --dir "$repo/.stub" &
pid=$!
trap 'kill "$pid" 2>/dev/null; wait "$pid" 2>/dev/null' EXIT
trap 'exit 130' INT TERM
for _ in $(seq 100); do
  up && break
  kill -0 "$pid" 2>/dev/null || { echo "with-server.sh: server exited early" >&2; exit 1; }
  sleep 0.2
done
up || { echo "with-server.sh: server did not answer on port $port within 20 s" >&2; exit 1; }
"$@"
exit $?
