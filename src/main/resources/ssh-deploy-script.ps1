# Deploys and starts the agent on a Windows SSH host; the deployer sets the same variables as for the
# POSIX script ($cli_url_Windows_AMD64, ...) above this text and answers the same stdout protocol.
function Fail($code, $text) { Write-Output "~ERROR: $text"; Write-Output "~EXIT-CODE: $code"; exit $code }
$platform = if ($env:PROCESSOR_ARCHITECTURE -eq "ARM64") { "Windows_ARM64" } else { "Windows_AMD64" }
$cliVersion = Get-Variable -ValueOnly "cli_version_$platform" -ErrorAction SilentlyContinue
$cliUrl = Get-Variable -ValueOnly "cli_url_$platform" -ErrorAction SilentlyContinue
$cliSha = Get-Variable -ValueOnly "cli_sha256_$platform" -ErrorAction SilentlyContinue
$cache = if ($cache_dir) { $cache_dir } else { Join-Path $env:LOCALAPPDATA "JetBrains\ToolboxAgent" }
New-Item -ItemType Directory -Force -Path $cache | Out-Null
$free = (Get-PSDrive ((Get-Item $cache).PSDrive.Name)).Free / 1MB
if ($free -lt [int]$min_free_mb) { Fail 82 "Only $free MB free in $cache" }
$cliDir = Join-Path $cache $cliVersion
if ($forceful_deploy -eq "true") { Remove-Item -Recurse -Force $cliDir -ErrorAction SilentlyContinue }
if (-not $cli_path) {
  if (-not (Test-Path (Join-Path $cliDir ".complete"))) {
    if (-not $cliUrl) { Fail 90 "No agent distribution for $platform" }
    $archive = Join-Path $cache "tbcli-$cliVersion.tar.gz"
    Write-Output "~STATE: download file $cliUrl ::: $archive"
    while (($r = [Console]::In.ReadLine()) -ne $null -and $r -ne "~END DOWNLOAD FILE $cliUrl") { }
    if ((Get-FileHash -Algorithm SHA256 $archive).Hash.ToLower() -ne $cliSha) { Fail 83 "Checksum mismatch for $cliUrl" }
    New-Item -ItemType Directory -Force -Path $cliDir | Out-Null
    tar -xzf $archive -C $cliDir; if ($LASTEXITCODE -ne 0) { Fail 88 "Cannot unpack $archive" }
    Remove-Item $archive; New-Item -ItemType File (Join-Path $cliDir ".complete") | Out-Null
  }
  $cli_path = Join-Path $cliDir "bin\tbcli.cmd"
}
if (-not (Test-Path $cli_path)) { Fail 84 "Agent launcher $cli_path is missing" }
& $cli_path --structured-logging agent
