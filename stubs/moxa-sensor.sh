#!/bin/sh
# Stand-in for the Moxa T/X sensor device on a serial port.
# Makes a pseudo-terminal pair with socat; PORT (a link to one end) is the port
# that SerialManager opens. Each line of standard input is written to the other
# end as a Moxa line: a 14-character time stamp (yyyyMMddHHmmss), then the value.
# A line starting with "!" is written as it stands, without "!" and stamp.
# The device goes away at the end of the input.
# Usage: stubs/moxa-sensor.sh PORT
[ $# -eq 1 ] || { echo "usage: $0 PORT" >&2; exit 2; }
while IFS= read -r line; do
	case $line in
	!*) printf '%s\n' "${line#!}" ;;
	*) printf '%s%s\n' "$(date +%Y%m%d%H%M%S)" "$line" ;;
	esac
done | socat -u - pty,raw,echo=0,link="$1"
