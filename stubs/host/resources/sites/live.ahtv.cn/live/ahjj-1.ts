G ahjj segment 1
