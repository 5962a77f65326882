[playlist]
NumberOfEntries=1
File1=http://localhost:8099/stream
Title1=Test Station
Length1=-1
Version=2
