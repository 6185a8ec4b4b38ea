#!/bin/sh
# Bootstrap of the agent deploy, run on the SSH host as one line (`/bin/sh -c '<this>'`), so it holds
# no single quotes. It reads the deploy script from stdin, one printf-escaped chunk a line, until the
# line "~END BOOTSTRAP", then runs it with the rest of stdin (the deployer's replies) left to it.
echo "~STATE: in bootstrap"
f=$(mktemp "${TMPDIR:-/tmp}/tb-deploy.XXXXXX") || exit 1
while IFS= read -r l; do
if [ "$l" = "~END BOOTSTRAP" ]; then break; fi
printf "%b" "$l" >> "$f"
done
/bin/sh "$f"
r=$?
rm -f "$f"
exit $r
