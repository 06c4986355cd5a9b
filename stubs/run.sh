#!/usr/bin/env bash
# Stand-ins for a machine with no sound card and no display, then runs the command given.
# The sound card: a PulseAudio server from Debian's packages, reached by Java Sound through
# ALSA's pulse plugin as the `default` device. Its null sink `speaker` stands for the
# loudspeakers; the sink's monitor, `speaker.monitor`, is the default source and stands for the
# microphone, so what is played into the sink is what Record captures.
# The display: Xvfb on a free display, for as long as the command runs, where DISPLAY is not set.
# Installs the packages where they are missing and starts the server where none runs.
set -e
need=""
dpkg -s pulseaudio pulseaudio-utils libasound2-plugins >/dev/null 2>&1 \
  || need="pulseaudio pulseaudio-utils libasound2-plugins"
[ -n "${DISPLAY:-}" ] || command -v Xvfb >/dev/null || need="$need xvfb"
if [ -n "$need" ]; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q --no-install-recommends $need
fi
# A server that was just ended may still hold its pid file for a moment: try again until one answers.
for i in $(seq 100); do
  pactl info >/dev/null 2>&1 && break
  pulseaudio --daemonize=yes --exit-idle-time=-1 -n --load=module-native-protocol-unix \
    --load="module-null-sink sink_name=speaker" --log-target=file:/tmp/pulseaudio.log || sleep 0.2
done
pactl info >/dev/null || { cat /tmp/pulseaudio.log; exit 1; }
pactl set-default-sink speaker
pactl set-default-source speaker.monitor
if [ -z "${DISPLAY:-}" ]; then
  # Xvfb writes the number of a free display to fd 3 once it takes connections.
  shown=$(mktemp)
  Xvfb -displayfd 3 -screen 0 1024x768x24 3>"$shown" 2>/dev/null &
  trap "kill $! 2>/dev/null; rm -f $shown" EXIT
  for i in $(seq 100); do [ -s "$shown" ] && break; sleep 0.1; done
  export DISPLAY=":$(cat "$shown")"
fi
"$@"
