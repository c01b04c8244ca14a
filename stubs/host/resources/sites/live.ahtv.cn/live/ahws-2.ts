G ahws segment 2
