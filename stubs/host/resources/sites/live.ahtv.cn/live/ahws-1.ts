G ahws segment 1
