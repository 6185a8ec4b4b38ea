# Bootstrap of the agent deploy on a Windows SSH host, sent as one -EncodedCommand line: it reads the
# deploy script from stdin until "~END BOOTSTRAP" and runs it.
Write-Output "~STATE: in bootstrap"; $s = New-Object System.Text.StringBuilder; while (($l = [Console]::In.ReadLine()) -ne $null -and $l -ne "~END BOOTSTRAP") { [void]$s.AppendLine($l) }; Invoke-Expression $s.ToString()
