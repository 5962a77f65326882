[playlist]
NumberOfEntries=2
File1=http://localhost:8099/stream
Title1=Test Station
Length1=-1
File2=http://localhost:8099/;
Title2=Test Station (backup)
Length2=-1
Version=2
